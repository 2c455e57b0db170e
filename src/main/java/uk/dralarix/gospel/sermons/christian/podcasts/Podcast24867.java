/*
 * Shows one podcast's episode list and connects it to two bound services: AudioService plays audio
 * and AudioCacheService downloads and caches episodes. onStart binds both services and registers
 * four local broadcast receivers, and onStop releases all of them. A list built from resource
 * arrays is created at once in onCreate. An expandable list is loaded or expanded by
 * Podcast24867_PlaylistManager, which hands the result back through a static field and announces
 * it with a broadcast. When the player connects, the player's playlist and this activity's
 * playlist are reconciled and any pending auto-play starts. CacheSyncTask then brings each
 * episode's cache status into line with the files on disk and with the player's state.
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
 * Serves as the row-click, context-menu and adapter listener for its own PlaylistAdapter. Context
 * menu entries carry the track index as the item id and the action code as the group id, and
 * onContextItemSelected decodes both.
 */
public class Podcast24867
	extends AndromoActivity
	implements View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
	 * it to change dialogs from the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Static, so the value is shared by every instance. When false, the download entries are left
	 * out of the item context menu.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Static gate that shouldShowAds consults with the key "none". It is shared by every instance
	 * of this activity.
	 */
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * Passed to AppUtils.getAppName when share text falls back to the app name. Nothing in this
	 * class assigns it after construction, so it stays -1 here.
	 */
	int currentIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver playerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService player;
	private AudioCacheService cacheService;
	/**
	 * Refreshed from PodcastPreferences in onStart. Intents sent to the player use the literal
	 * player type 2 instead of this field.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * The generic auto-play request, which plays track 0. onCreate resets it to false, and it is
	 * cleared once auto-play has been handled.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is consumed by
	 * whichever of onServiceConnected or refreshTrackList first has both a playlist and a player,
	 * and it takes priority over autoPlayPending.
	 */
	private int pendingAutoPlayTrack = -1;
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * The Requested flags are set as soon as bindService is called, so a second onStart does not
	 * bind again while a connection is still pending. onStop clears both flags of each pair.
	 */
	private boolean cacheBound, cacheBindRequested;
	private boolean serviceBound = false, serviceBindRequested = false;
	private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false;
	private boolean shareEnabled = true;
	/**
	 * Cleared when the cache service disconnects, together with the adapter's cache.
	 */
	private CacheSnapshot cacheStatusSource;
	private boolean showShareAction = true;
	private CacheSyncTask syncTask;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private String statusText;
	private int lastHeaderColor;
	/**
	 * Permission request code (1 ringtone, 2 notification, 3 alarm), or -1 for none. Kept in a
	 * field so it survives the round trip through the system settings screen and the permission
	 * dialog.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index for the pending permission request, or -1 for none. It is reset alongside
	 * pendingPermissionRequest on every exit path.
	 */
	private int pendingPermissionItem = -1;
	private int lastRotation = -1;
	/**
	 * Set to true when a configuration-change instance is retained and to false in onPause.
	 */
	private boolean retainedInstance;
	
	/**
	 * True while dialog 2 (track info) should be visible. It is saved and restored so the dialog
	 * can be rebuilt after recreation, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * The item whose info dialog 3 is fetching. It is saved as a parcelable so the fetch can
	 * restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is kept so the progress dialog's cancel and onDestroy can stop
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Volatile because it may be read from a task thread. isNewHtml compares each live-stream uri
	 * with it, and a match skips the network fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Texts shown by dialog 2. An empty or null field hides that section's heading, rule and text.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int trackInfoScrollY;
	
	private int noValueA = -0x20000001;
	private int noValueB = -0x20000001;
	
	private Toast toast = null;
	
	/**
	 * Connection to AudioService. On connect, a player playlist that is non-empty and matches ours
	 * replaces our instance, so the current index and state come from the player. An empty or
	 * missing player playlist is replaced by ours. A different non-empty playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference wrapper around the service. player may therefore be
			// null after this line, and the check below allows for that.
			player = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			if (playlist != null && player != null)
			{
				final Playlist pPlaylist = player.getPlaylist();
				if (pPlaylist != null && pPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(pPlaylist))
					{
						// Adopting the player's instance keeps the list's highlighted track and
						// playback state identical to what the service is actually playing.
						playlist = pPlaylist;
						player.playerType = 2;
						player.setActive(isCacheEnabled());
						
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(pPlaylist);
					}
				}
				else
				{
					player.setPlaylist(playlist);
					player.playerType = 2;
					player.setActive(isCacheEnabled());
				}
				
				// Started again now that the player's current item is known, so PLAYING, STREAMING
				// and PAUSED statuses can be set correctly.
				startCacheSync();
				
				// A specific track from the launch intent wins over the generic auto-play of track
				// 0. Both flags are cleared so a later refreshTrackList does not start playback
				// again.
				if (pendingAutoPlayTrack >= 0)
				{
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Rebuilds the options menu so the go-to-current-track item reflects the player that
			// just connected.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It selects the shared cache file, merges this podcast's own
	 * cache file into it, gives the cache to the adapter and starts a status sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Re-select and reload the cache
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24867_cache.dat");
			
			// The player is marked active only when it is playing this activity's playlist, so
			// another list's player keeps its current state.
			if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()))
				player.setActive(true);
			
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The adapter's cache is cleared as well, so rows stop reading statuses from a service
			// that is gone.
			cacheBound = false;
			cacheStatusSource = null;
			
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot)null);
		}
	};

	private boolean titleBlinkOn = false;
	
	/**
	 * Each run sets the time view's visibility from titleBlinkOn and then flips the flag, so
	 * successive runs alternate between visible and invisible. Nothing happens until the time view
	 * has been found.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

					titleBlinkOn = !titleBlinkOn;
				}
			}
		});
	
	/**
	 * Copies the player position into the seek bar and time label. A position of -1 shows "0:00".
	 * The runnable re-posts itself on the seek bar every 1000 ms while the player is playing, so
	 * pausing, stopping or clearing seekBar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (player != null)
			{
				if (seekBar != null)
				{
					int currentPosition = player.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					if (player.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					return;
				}
			}
		}
	};

	/**
	 * Clearing refreshAnimating keeps onCreateOptionsMenu from restarting the spinner after the
	 * menu is rebuilt.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		refreshAnimating = false;
	}
	
	/**
	 * Asks the playlist manager service to write the playlist to Podcast24867_playlist.json. The
	 * playlist travels through a static field instead of the intent, so the field must be set
	 * before the service reads it.
	 */
	private void savePlaylistToDisk()
	{
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.action.SAVE", null, this, Podcast24867_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24867_playlist.json"); 

		// Avoid marshalling the playlist - just use a static field
		Podcast24867_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Wraps buildPlayIntent as a service PendingIntent with flags 0. Callers pass a fresh request
	 * code from RequestCodes.next() so that each download-and-play gets its own PendingIntent.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix and an optional non-empty
	 * title.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		
		if (playlist != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24867_PlaylistManager.getActionPrefix());
		
		if (title != null && !title.isEmpty())
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		
		// Lets the audio service reload the playlist if it has been discarded
		final Intent loadIntent = Podcast24867_PlaylistManager.createLoadIntent(context, "Podcast24867_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		
		return intent;
	}
	
	/**
	 * Builds share text for one episode. Example: title "Grace", artist "Ann", no album and a date
	 * gives "Grace (Ann, <abbreviated date>) <uri>", wrapped in the listening_to string. An item
	 * with no title falls back to its uri alone. A null item passes an empty name to listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.date;
				
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear =  year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					// The details are joined with ", " in the order album, artist, date, and only
					// the fields present are included. The date string is parsed by DateParser and
					// then formatted with the abbreviated date flags.
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
							details += ", " + artist;
						
						if (hasYear)
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
					}
					else if (hasYear)
					{
						details += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
						
					title = details + ")";
				}
				
				// title is non-empty at this point, so a single space always separates it from the
				// uri.
				trackName = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
				trackName = item.uri;
		}
		
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist with the given maximum age.
	 * onCreate passes 0 when a track-info dialog was showing or pending, and one day otherwise.
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromDisk(long maxAgeMillis)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.action.LOAD", null, this, Podcast24867_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24867_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	/**
	 * Both buttons use the same listener, so the listener tells them apart by which. A back-press
	 * cancel goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok , listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Called from a task callback. The pending task and item are cleared at once so a later cancel
	 * of the progress dialog does nothing. The dialog swap is posted to the handler so that
	 * removing dialog 3 and showing dialog 2 happen on the UI thread.
	 */
	private void showTrackInfoFor(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
 					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Applies the mode to the player and the playlist. It stores the enum name under REPEAT_MODE
	 * in a named preferences file, which is separate from the activity-private preferences used
	 * for scroll state. A single Toast is reused, so quick repeated taps replace its text instead
	 * of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (player != null)
			player.setRepeatMode(newMode);

		if (playlist != null)
			playlist.repeatMode = newMode;
		
		// Save the setting in the prefs
		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
	
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With real info (non-null and not the object
	 * TrackInfo2.empty() returns, compared by reference), the song title follows the item title
	 * after a blank line and a status block lists online state, listeners, peak, maximum and
	 * bitrate. Artist, album and year are always emptied, so dialog 2 hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		if (info != null && info != TrackInfo2.empty())
		{
			final String sep = System.getProperty("line.separator");

			trackTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle()
				: item.title;

			StringBuilder sb = new StringBuilder();
			
			sb.append(getString(info.online != 0 ? R.string.metadata_status_online
				: R.string.metadata_status_offline));
			
			sb.append(sep);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			
			sb.append(sep);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			
			sb.append(sep);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			
			sb.append(sep);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			
			trackShoutcast = sb.toString();
		}
		else
		{
			trackTitle = item.title;
			trackShoutcast = "";
		}
		
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * False for a null uri and for the uri stored in lastBadHtml, and true otherwise.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Reads the field into a local once because CacheSyncTask calls this from a background thread
	 * while the main thread may null the field. Returns false when there is no cache service or
	 * the filename is null or empty.
	 */
	private boolean hasCachedFile(String filename)
	{
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && filename != null && filename.length() > 0
			&& new File(cacheService.getFilePath(filename)).exists();
	}
    
	/**
	 * Records the request and track, then takes one of three paths: a rationale dialog whose OK
	 * asks for the permission, a direct system request, or, when storage write access is already
	 * granted, the ringtone action right away. The granted path ends by clearing the pending pair.
	 * The other two paths finish in onRequestPermissionsResult.
	 */
	private void requestFileSavePermission(final int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
				                ActivityCompat.requestPermissions(Podcast24867.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
				                break;
							}
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		
		// Request codes 1, 2 and 3 match the context menu group ids and map to the three
		// RingtoneManager types. Any other code does nothing but clear the pending pair.
		switch (requestCode)
		{
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
	
	/**
	 * Keeps the text for onSaveInstanceState. The title view is looked up lazily because
	 * playTrackAt and onStop set titleView to null.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the player while keeping its place. When the
	 * player holds a different playlist, the method returns and the player is left alone. Example:
	 * the player is on index 3 playing uri X, and the new list gained an episode at the top, so X
	 * is now at index 4. Index 3 no longer matches, so a search by item and then by uri finds 4,
	 * which becomes the new current index.
	 */
	private void syncPlayerPlaylist(Playlist newPlaylist)
	{
		if (player != null && newPlaylist != null)
		{
			final Playlist pPlaylist = player.getPlaylist();
			if (pPlaylist != null)
			{
				Playlist.prepare();
				if (!pPlaylist.matches(playlist))
				{
					if (!pPlaylist.isSamePlaylist(newPlaylist))
						return;
					
					int matchIndex = pPlaylist.getCurrentIndex();
					if (matchIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(matchIndex), player.getCurrentItem()))
					{
						final AudioItem playerItem = player.getCurrentItem();
						if (playerItem != null)
						{
							matchIndex = newPlaylist.indexOf(playerItem);
							if (matchIndex == -1) // if the guid is missing, match on the uri
								matchIndex = newPlaylist.indexOfUri(playerItem.uri);
						}
						else
							matchIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(matchIndex))
						newPlaylist.setCurrentIndex(matchIndex);
				}
				
				// Copies the player's state so rows and the context menu show the right play,
				// pause or stop state without waiting for a broadcast.
				newPlaylist.playbackState = player.getState();
			}
			
			player.setPlaylist(newPlaylist);
			player.playerType = 2;
		}
	}
    
	/**
	 * Explains why access is needed, then opens the system screen for changing system settings for
	 * this package with request code 50. onActivityResult picks up from there using the saved
	 * request and track.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
		                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
		                startActivityForResult(intent, 50);
		                break;
					}
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}
    
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and that a ringtone is only set on a device
	 * with telephony. Any failed check shows a toast. On success SetRingtoneService receives the
	 * item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int soundItem, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(soundItem) ? playlist.getItem(soundItem)
					: null;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
						
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets the playlist index first so the list highlights the track, then looks the item up
	 * through the adapter. It only acts once the player is bound. When the cache has a saved
	 * position of 0 or more for the uri, SEEK_TO resumes from there. titleView is cleared so the
	 * next status text looks the view up again.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		
		if (selectedItem != null && player != null)
		{
			player.setPlaylist(playlist);
			player.playerType = 2;
			player.setActive(true);
			
			Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

			if (cacheService != null)
			{
				int progress = cacheService.getProgress(selectedItem.uri);
				if (progress >= 0)
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
			}

			startService(intent);
			
			titleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE); 
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types it
	 * handles.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static boolean isLoggingEnabled()
	{
		return false;
	}

	private static boolean isCacheEnabled()
	{
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Each call starts a new task. syncTask keeps only the most recent one, which is the only one
	 * onStop cancels.
	 */
	private void startCacheSync()
	{
		syncTask = new CacheSyncTask();
		if (syncTask != null)
			syncTask.execute();
	}

	/**
	 * Builds an empty playlist skeleton with a fixed path and sequential order, publishes it
	 * through the static field, then has the manager fill it from the four resource arrays and
	 * save it to JSON. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24867_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		
		// Playlist IDs don't have to be the same, but if they are, the playlist is compatible with the same saved state from a previous run.
		builder.path = "Podcast24867/podcast_playlist_407387_214224_24867";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867_Episode";
		Podcast24867_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24867_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24867_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24867_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24867_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24867_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, with this activity as all three listeners. Later calls
	 * swap in the current playlist and the cache if there is one. Auto-play only starts when the
	 * player is stopped, or paused on another playlist, so playback already in progress is not
	 * interrupted. pendingAutoPlayTrack is consumed even when nothing plays.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24867));
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}

		restoreScrollPosition();
		
		if (playlist != null && player != null)
		{
			if (pendingAutoPlayTrack >= 0)
			{
				final boolean playerIsSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !playerIsSamePlaylist))
					playTrackAt(pendingAutoPlayTrack);
					
				pendingAutoPlayTrack = -1;
			}
			else
			{
				// With no auto-play requested, the method returns here and autoPlayPending is left
				// as it is.
				if (!autoPlayPending)
					return;
				
				final boolean playerIsSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !playerIsSamePlaylist))
					playTrackAt(0);
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * Returns sequential order, which is applied to every playlist this activity builds or
	 * receives.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (player != null)
				result = player.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}

	/**
	 * Restores the current scroll position from preferences.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int firstItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstItem);
		}
	}

	/**
	 * Saves the current scroll position in preferences.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// Falls back to 0 when no row is fully visible. The playback state name and the
			// current track are stored in the same activity-private preferences.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
				firstItem = 0;
			
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gates the transport buttons and every player broadcast. It is false until the service has
	 * connected.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
	}
	
	/**
	 * Before Android 6.0 no runtime grant is needed, so the method returns true.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a reported phone type of NONE
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh menu item does not exist yet, the request is kept in refreshAnimating.
	 * onCreateOptionsMenu then starts the spinner, and onSaveInstanceState preserves the request
	 * across recreation.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	/**
	 * Opens the episode screen for the tapped row, after an interstitial ad if one is shown. The
	 * playlist goes through the static field, and CLEAR_TOP brings back an existing episode
	 * activity instead of stacking a new one.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		
		// Launch activity for page
		Intent intent = new Intent(this, Podcast24867_Episode.class);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		
		// Avoid marshalling the playlist - just use a static field
		Podcast24867_PlaylistManager.setCurrentPlaylist(playlist);
		
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void applyThemeColors(int headerColor, int accentColor)
	{
		// A value equal to RecyclerView.NO_POSITION (-1) counts as "no colour" and keeps the
		// previous header colour.
		if (headerColor != RecyclerView.NO_POSITION)
			lastHeaderColor = headerColor;
	}
    
	/**
	 * Builds the long-press menu for one track. Remote downloadable episodes with no local copy
	 * get download, cancel and stream entries. Local or already cached episodes get play, pause,
	 * stop, rewind and delete entries. Share is added whenever shareEnabled is true, even without
	 * a cache service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		final AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null)
		{
			// Pause, stop and seek commands only make sense when the player is on this playlist
			// and this track is its current one.
			final boolean canIssueServiceCommand = player != null && playlist.isSamePlaylist(player.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex);
			
			if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri))
			{
				if (downloadMenuEnabled)
				{
					final CacheItem.CacheStatus state = cacheService.getStatus(item.uri);
					// Downloading is offered only when the item is not already queued,
					// downloading, downloaded or playing. "Download and play" is also hidden while
					// the item is streaming.
					final boolean downloadable = state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING
						&& state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING;
			
					if (downloadable)
					{
						if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);

						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}		

				final boolean isDownloading = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading)
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

				final CacheItem.CacheStatus itemStatus = cacheService.getStatus(item.uri); 
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				final boolean streamable = itemStatus != CacheItem.CacheStatus.STREAMING && itemStatus != CacheItem.CacheStatus.DOWNLOADING
					&& itemStatus != CacheItem.CacheStatus.DOWNLOADED && itemStatus != CacheItem.CacheStatus.PLAYING;
				
				if (streamable)
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				
				if (canIssueServiceCommand && player.isPlaying())
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

				// Rewind on the current track depends on the live player position. For other
				// tracks it depends on the position the cache saved earlier.
				if (canIssueServiceCommand && (player.isPlaying() || player.isPaused()))
				{
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

					if (player != null && player.getPosition() > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else if (cacheService.getProgress(item.uri) > 0)
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
			}
			else
			{        
				// Uses the state stored on the playlist, which syncPlayerPlaylist copies from the
				// player.
				final AudioService.PlaybackState state = playlist.playbackState;

				if (!canIssueServiceCommand || state != AudioService.PlaybackState.Playing)
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);

				if (canIssueServiceCommand)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					
					if (state != AudioService.PlaybackState.Stopped)
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

					if (player != null && player.getPosition() > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else if (cacheService.getProgress(item.uri) > 0)
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);

				if (item != null && cacheService.hasLocalFile(item.uri))
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
			}
		}
        
		if (shareEnabled)
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}
	
	@Override
	public final String[] getActivityClasses()
	{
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
		return getString(R.string.Podcast24867_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return activityHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code passed when opening the system settings screen. If the grant is
		// now present, the flow continues to the storage permission step with the remembered
		// request and track. Otherwise both are cleared.
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
					requestFileSavePermission(pendingPermissionRequest, pendingPermissionItem);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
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
	 * Play sends the playlist's current index, or 0 when there is no playlist. Previous and next
	 * go through the service while it plays this list, and otherwise only move the list's own
	 * index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
	 * each time.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (player != null)
				{
					player.setPlaylist(playlist);
					player.playerType = 2;
					
					Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
					// getCurrentIndex may return -1 when no track is selected, and that value is
					// sent as it is.
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					
					startService(intent);

					Analytics.logEvent("Podcast", "Play", "Podcast24867");
				}
			}
			else if (id == R.id.pause)
			{
				if (player != null)
				{
					final Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (player != null)
				{
					Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{

			}
			else if (id == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (currentMode)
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
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index. -1 means the item did not come from a track menu,
		// so it goes to the base class.
		int trackIndex = item.getItemId();        
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Track info: the item is stored and progress dialog 3 is shown. Preparing that dialog
			// starts the fetch.
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			
			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission. The group id doubles as the permission request code.
			case 1:
			{
				if (canSetRingtone)
				{
					if (canWriteSystemSettings())
						requestFileSavePermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			}
				
			case 2:
			{
				if (canSetNotification)
				{
					if (canWriteSystemSettings())
						requestFileSavePermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			}
				
			case 3:
			{
				if (canSetAlarm)
				{
					if (canWriteSystemSettings())
						requestFileSavePermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			}

			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						final AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							String nowPlaying = buildNowPlayingText(trackItem);
							// The fallback only applies if the listening_to resource formats an
							// empty name into an empty string.
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			}

			// Download and play: the cache service gets a PendingIntent that starts playback of
			// this track once the file is ready. Without a bound cache service, a DOWNLOAD intent
			// carrying the same PendingIntent goes to the service instead.
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode); 
						if (playIntent != null)
						{
							if (cacheService != null)
								cacheService.startDownloadWithAutoplay(trackItem.uri, false, true, playIntent);
							else
							{
								final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
								
								startService(intent);
							}

							Analytics.logEvent("Podcast", "Play", "Podcast24867");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			
			// Plain download without auto-play, using the bound service or a DOWNLOAD intent when
			// it is not bound.
			case 12:
			{
				if (playlist != null)
				{
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.startDownload(trackItem.uri, false);
						else
						{
							final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							
							startService(intent);
						}
					}
				}
				break;
			}
				
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
						cacheService.cancelDownload(trackItem.uri);
				}
				break;
			}

			// Stream and Play both use playTrackAt. Whether the file is played from the cache or
			// streamed is decided by the services.
			case 14:
			case 15:
			{
				playTrackAt(trackIndex);

				Analytics.logEvent("Podcast", "Play", "Podcast24867");
				break;
			}
			
			case 16:
			{
				if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					player.playerType = 2;
					player.setActive(true);

					Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
					startService(intent);
				}
				break;
			}
			
			case 17:
			{
				if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					player.playerType = 2;
					player.setActive(true);

					Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
					startService(intent);
				}
				break;
			}
				
			// Rewind: on the current track the player seeks to 0 and the saved progress is reset.
			// On any other track only the saved progress is reset. The list is redrawn so progress
			// indicators update.
			case 18:
			{
				if (player != null && playlist != null)
				{
					boolean wasChanged = false;
					if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						player.playerType = 2;
						player.setActive(true);

						player.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							
						wasChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						wasChanged = true;
					}
						
					if (wasChanged)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
				
			// Removes the cached file, directly or through a DELETE intent when the cache is not
			// bound. The DELETED broadcast then shows a toast.
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						if (cacheService != null)
							cacheService.deleteItem(trackItem.uri);
						else
						{
							final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);

							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
    	
		// Every handled group consumes the event, even when its conditions failed and nothing
		// happened.
		return true;
	}
	
	/**
	 * Sets up the list, restores dialog and refresh state, and reads the auto-play track. If the
	 * manager is not already loading or expanding, an expandable playlist is loaded from disk and
	 * any other playlist is built from resources at once. If the manager is busy, this activity
	 * waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
        
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24867_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean wasShowingDialog = false;
        
		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must stay identical to the key written in
			// onSaveInstanceState.
			lastBadHtml = state.getString("LastBad7Html");
			
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			wasShowingDialog = pendingItem != null;
				
			trackTitle = state.getString("TrackInfoTitle");
			trackAlbum = state.getString("TrackInfoAlbum");
			trackArtist = state.getString("TrackInfoArtist");
			trackYear = state.getString("TrackInfoYear");
			trackShoutcast = state.getString("TrackInfoShoutcast");
			trackDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			
			// showStatusText also stores the value back into statusText.
			if (statusText != null)
				showStatusText(statusText);
			
			refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Podcast24867_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24867_track_types, R.array.Podcast24867_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 is used when a track-info dialog was showing or being
				// fetched. Otherwise saved JSON up to one day old (DateUtils.DAY_IN_MILLIS) is
				// requested.
				loadPlaylistFromDisk(showingTrackInfo || wasShowingDialog ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				
				// Playlist IDs don't have to be the same, but if they are, the playlist is compatible with the same saved state from a previous run.
				builder.path = "Podcast24867/podcast_playlist_407387_214224_24867";
				builder = builder.fromResources(this, R.array.Podcast24867_track_files, R.array.Podcast24867_track_titles,
					R.array.Podcast24867_track_descriptions, R.array.Podcast24867_track_types);

				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867_Episode";
				
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start the flags are recomputed from the resources. On recreation the
			// restored values are kept.
			if (state == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast24867_track_types, R.array.Podcast24867_track_files);
				
			if (Podcast24867_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		// Records the screen rotation at creation.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Dialog 2 shows track info, and both its OK button and cancel clear showingTrackInfo so
	 * recreation does not bring it back. Dialog 3 is an indeterminate progress dialog, and
	 * cancelling it stops the fetch and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface di)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						if (pendingTask != null)
						{
							// cancel(true) may interrupt the fetch. removeDialog discards the
							// dialog, so the next showDialog(3) creates and prepares it again.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// When sharing is enabled the share action is always shown in the action bar with its
		// icon. Otherwise the item is removed.
		if (showShareAction)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Finishes through the base class's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(menuInflater, menu);
	}
    
	@Override
	public void onDestroy()
	{
		// Stops any running info fetch so its callback cannot touch dialogs after the activity is
		// gone.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		player = null;
        
		super.onDestroy();
	}

	/**
	 * Go-to-current-track opens the episode screen only when the player is on this playlist and a
	 * track is selected, and shows a toast otherwise. Refresh saves the scroll position before
	 * expanding so the list returns to the same place. The repeat items fall through to the base
	 * class when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				if (playlist != null && player != null)
				{
					final boolean isCurrent = playlist.isSamePlaylist(player.getPlaylist());
					final int index = playlist.getCurrentIndex();
					if (isCurrent && index != -1)
					{
						Intent intent = new Intent(this, Podcast24867_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast24867_PlaylistManager.setCurrentPlaylist(playlist);
						
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
				
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
				
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				
				Analytics.logEvent("Podcast", "Refresh", "Podcast24867");
				return true;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
				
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
				
			case R.id.share:
			{
				String nowPlaying = "";
				// While the player is active, the text comes from the player's now-playing text
				// plus the current item's uri. The no_track placeholder is excluded. Otherwise the
				// playlist's current item is used, and the app name is the last resort.
				if (player != null && player.isActive())
				{
					final String text = player.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, text);
					
					final AudioItem currentItem = player.getCurrentItem();
					if (currentItem != null)
					{
						if (nowPlaying.length() > 0)
							nowPlaying = nowPlaying + " ";
						nowPlaying = nowPlaying + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				
				final String shareText = nowPlaying.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex)) : nowPlaying;
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			}
				
			case R.id.shuffle_mode_off:
			{
				break;
			}
				
			case R.id.shuffle_mode_on:
			{
				break;
			}
				
			case R.id.stop:
				if (player != null)
					startService(new Intent(player.getStopAction(), null, this, player.getClass()));
				return true;
				
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position whenever the activity leaves the foreground, so
		// refreshTrackList can restore it.
		saveScrollPosition();
		retainedInstance = false;
	}

	/**
	 * Dialog 2 shows each field's heading, rule and text only when that field is non-empty.
	 * Preparing dialog 3 starts the fetch. Live streams use ShoutcastInfoTask, assets use
	 * AssetInfoTask, and everything else uses RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// Fills dialog 2 only while showingTrackInfo is set and its view has been inflated in
			// onCreateDialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the previous scroll position once laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout. Scrolling before layout
						// would have no content height to scroll into.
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is fetched over the network unless its uri matches
					// lastBadHtml. In that case the dialog shows the item's own fields straight
					// away.
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						final ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfoFor(item, info);
							}
						});
						pendingTask = task;
						task.execute(new String [] { item.uri });
						return;
					}
					
					showTrackInfoFor(item, TrackInfo2.empty());
					return;
				}
				
				pendingItem = item;
				// Shared by the asset and remote fetches. It closes the progress dialog and fills
				// the fields from the result, and falls back to the item's title when the fetched
				// title is null or empty.
				final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 info)
					{
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
						
						trackTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
						trackAlbum = info.album;
						trackArtist = info.artist;
						trackYear = info.year;
						trackShoutcast = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				
				if (item.isAsset())
				{
					final AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						final String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "ep1.mp3" give the asset path
						// "audio/ep1.mp3". A null or empty folder leaves the uri unchanged.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
						task.execute(new AssetFileDescriptor [] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				
				final RemoteInfoTask task = new RemoteInfoTask(listener);
				pendingTask = task;
				task.execute(new String [] { item.uri });
				return;
			}
			
			// With no pending item there is nothing to fetch. Removal is posted so it runs after
			// the dialog framework finishes preparing the dialog.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Uses the same condition as the go-to-current-track handler, so the item is only visible
		// when tapping it would open a track.
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && player != null)
			{
				final boolean isCurrent = playlist.isSamePlaylist(player.getPlaylist());
				final int index = playlist.getCurrentIndex();
				if (isCurrent && index != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// The track comes from pendingPermissionItem because the system callback carries
				// only the request code. An empty grantResults array, which happens when the
				// request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
	            
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
	            
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
	            
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Both fields are cleared whatever the outcome, including for unrelated request codes.
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
    
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are reloaded. An EXPANDED status makes the manager expand
		// again, and a SAVED status reloads the JSON with a one-day age limit. Any other status
		// changes nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();
			
			PlaylistStatus result = Podcast24867_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (result == PlaylistStatus.SAVED)
				loadPlaylistFromDisk(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
        
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
    	
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is open, so onPrepareDialog can
		// restore it after recreation.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		state.putString("TrackInfoTitle", trackTitle);
		state.putString("TrackInfoAlbum", trackAlbum);
		state.putString("TrackInfoArtist", trackArtist);
		state.putString("TrackInfoYear", trackYear);
		state.putString("TrackInfoShoutcast", trackShoutcast);
		state.putString("TrackInfoDescription", trackDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent and player type 2. The cache service is started before
	 * it is bound, so it keeps running after this activity unbinds. If the cache is already bound,
	 * its files are selected and merged again. Each receiver is registered only when its field is
	 * null, so a repeated onStart does not register it twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE); 
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT); 
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24867_cache.dat");
		}
		
		if (cacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE"); 
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		if (playerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null)
				broadcastManager.registerReceiver(playerReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}	
    
	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Podcast24867_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToDisk();
		
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// The adapter drops the cache before the service reference is cleared below, so rows do
		// not read a released service.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
		if (adapter != null)
			adapter.setCache((CacheSnapshot)null);

		// The cache save is requested before unbinding, while cacheService may still be set.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (playerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleared so the views are looked up again after a restart.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED both adopt the published
	 * playlist with the default repeat mode and sequential order, pass it to the player and redraw
	 * the list. LOADED also saves the list back to disk, and EXPANDED stops the spinner.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced, so it compares the player's list with the
				// old list. A player with no list counts as the same.
				final boolean isSameList = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
	        	
				final Playlist aPlaylist = Podcast24867_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null)
				{
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					
					syncPlayerPlaylist(playlist);
					refreshTrackList();
					// Saves the loaded list back to disk. The EXPANDED branch does not, because
					// the expand intent already asks the manager to save after expanding.
					savePlaylistToDisk();

					if (isSameList)
					{
						player.setPlaylist(playlist);
						player.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isSameList = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				
				final Playlist aPlaylist = Podcast24867_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null)
				{
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					
					syncPlayerPlaylist(playlist);
					refreshTrackList();
					
					if (isSameList)
					{
						player.setPlaylist(playlist);
						player.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				
				stopRefreshAnimation();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra holds a PlaylistStatus name. valueOf throws
					// IllegalArgumentException for a name that is not in the enum.
					final PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result)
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
	 * Reacts to cache service broadcasts. Status changes redraw the list. A deletion shows a toast
	 * only for a uri in this playlist. A load of either of this activity's two cache files
	 * re-syncs statuses. An error message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					if (playlist.indexOfUri(uri) != -1)
						Toast.makeText(Podcast24867.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the shared cache file and this podcast's own file trigger a sync. Loads of
				// other cache files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat")
					|| filename.equals("Podcast24867_cache.dat")))
				{
					startCacheSync();
	
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast24867.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Ignores every player broadcast unless the player is on this playlist. A position change
	 * updates the seek bar and the time label, and an error message becomes the status text.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
					
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					// The seek bar is only updated when it exists. When it is null the position is
					// dropped.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
					isLoggingEnabled();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null)
					showStatusText(message);
			}
		}
	}

	/**
	 * Runs on a background thread, reading the activity's fields directly. It checks isCancelled
	 * on each item so onStop's cancel ends the loop early. It returns whether any cache entry
	 * changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			AudioCacheService cacheService = Podcast24867.this.cacheService;
			boolean changed = false;
			
			if (playlist != null && cacheService != null)
			{
				// External storage availability is read once per run. When storage is unavailable,
				// every cached file is treated as missing.
				final boolean useLocalFiles = StorageUtils.isExternalStorageAvailable();
				final boolean autoDownload = StorageUtils.isDownloadAllowed();
				
				if (player != null)
				{
					final boolean isCurrent = playlist.isSamePlaylist(player.getPlaylist());
	
					// Get the current item from the player
					final AudioItem currentItem = isCurrent ? player.getCurrentItem() : AudioItem.empty();
					final int playlistSize = playlist.size();
					
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						final String uri = item.uri;
						final boolean isSameItem = item.isSameAs(currentItem);
	
						if (cacheService.isCached(uri))
						{
							final CacheItem cacheItem = cacheService.getItem(uri);
						
							// An entry marked available whose file is gone, or whose storage is
							// unavailable, is marked unavailable. An unavailable entry with
							// DOWNLOADED status becomes available again if its file exists, and is
							// reset to NONE otherwise.
							if (cacheItem.available)
							{
								if (!(useLocalFiles && hasCachedFile(cacheItem.fileName)))
								{
									cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (useLocalFiles && hasCachedFile(cacheItem.fileName))
									cacheService.setAvailable(uri, true);
								else
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
	                            
								changed = true;
							}	 

							// Now deal with the state
							final CacheItem.CacheStatus curState = cacheItem.status;
							// With downloads allowed, queued downloadable items that are not live
							// streams start downloading. Items still showing PLAYING or STREAMING
							// that are not the player's current item are set to STOPPED.
							if (autoDownload && curState == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									cacheService.startDownload(item.uri, false);
							}
							else if ((curState == CacheItem.CacheStatus.PLAYING || curState == CacheItem.CacheStatus.STREAMING)
								&& (!isCurrent || !isSameItem))
							{
								cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						
						// The player's current item always ends up with its live status
						// (STREAMING, PLAYING or PAUSED), whether or not it has a cache entry.
						if (isCurrent && isSameItem)
						{
							if (player.isPlaying())
							{
								if (player.isStreaming())
									cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								else
									cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								changed = true;
							}
							else if (player.isPaused())
							{
								cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file availability pass runs. Play statuses are
					// left unchanged.
					final int playlistSize = playlist.size();
					
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						final String uri = item.uri;
	
						if (cacheService.isCached(uri))
						{
							final CacheItem cacheItem = cacheService.getItem(uri);
						
							if (cacheItem.available)
							{
								if (!(useLocalFiles && hasCachedFile(cacheItem.fileName)))
								{
									cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (useLocalFiles && hasCachedFile(cacheItem.fileName))
									cacheService.setAvailable(uri, true);
								else
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
	                            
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
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this unboxing is safe. A cancelled task
			// skips the redraw.
			boolean changed = (Boolean)result;
			
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
