/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and per-track
 * actions through two bound services: an audio player service and an audio cache service. The
 * playlist is either built straight from string-array resources or, when those resources are
 * expandable, loaded, expanded and saved as JSON by a playlist manager service that reports back
 * by local broadcast. The service connections, the broadcast receivers and a background
 * CacheSyncTask all read and write the shared playlist, audioService and cacheService fields.
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Menu, context-menu and button handlers turn user choices into service intents.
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
import android.content.res.Resources;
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
 * The activity implements the click, context-menu and adapter listener interfaces itself. That is
 * why refreshList passes this same object three times to the PlaylistAdapter constructor.
 */
public class Podcast24821 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Controls whether onCreateItemContextMenu offers the download and download-and-play entries.
	 * It is static, so every instance of this activity shares it.
	 */
	private static boolean showDownloadActions = true;

	/**
	 * Consulted by shouldShowAds with the key "none".
	 */
	private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It is replaced as a whole when the playlist manager
	 * broadcasts a load or an expansion. It is also replaced on connect when the audio service
	 * already holds the same playlist, so that the rows reflect the service's index and state.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Both service references are filled from the binder inside the service connections, which
	 * complete asynchronously after onStart. That is why nearly every handler checks them for null
	 * before use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Holds the last position reported through onPositionChanged. A value of -1 never overwrites
	 * it.
	 */
	private int lastProgress;

	private MenuItem refreshItem;
	private View trackInfoView;

	/**
	 * True while the track-info dialog (id 2) is open. It is saved across recreation and cleared
	 * by that dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * A request to start track 0 once both the playlist and the audio service exist. Whichever of
	 * audioConnection or refreshList sees both first consumes it and resets it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set to true when the activity hands over a non-configuration instance during a configuration
	 * change. Set back to false in onPause.
	 */
	private boolean returningFromConfig;
	/**
	 * These flags gate context-menu groups 1, 2 and 3 (ringtone, notification and alarm) in
	 * onContextItemSelected. allowShare both adds the share entry to the context menu and gates
	 * its handling.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on every titleBlinker tick. It selects whether that tick shows or hides the
	 * current-time view.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created with the looper of the thread that constructs the activity. Runnables posted by
	 * showTrackInfo and onPrepareDialog therefore touch dialogs on the UI thread even when the
	 * trigger came from a task callback.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reused by setRepeatMode so that quick repeated taps replace the text of one toast instead of
	 * queuing several.
	 */
	private Toast toast = null;
	/**
	 * The display rotation recorded at the end of onCreate. It stays -1 if no display was
	 * returned.
	 */
	private int rotation = -1;
	/**
	 * Vertical scroll offset of the track-info description. It is captured in onSaveInstanceState,
	 * restored in onCreate, applied in onPrepareDialog and reset to 0 for each new track.
	 */
	int scrollY;
	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
	 * is consumed once by the audio connection or by refreshList.
	 */
	private int autoPlayTrack = -1;
	/**
	 * permissionGroup and pendingItemId remember which media type (1 ringtone, 2 notification, 3
	 * alarm) and which playlist row are waiting while permission dialogs or the settings screen
	 * are up. -1 means nothing is pending, and each way out of the flow resets both.
	 */
	private int permissionGroup = -1;
	private int pendingItemId = -1;
	/**
	 * Passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int defaultTitleRes = -1;

	/**
	 * The most recently started CacheSyncTask. onStop cancels it.
	 */
	private CacheSyncTask loadTask;

	/**
	 * audioBinding is set before bindService is called. This stops onStart from binding a second
	 * time while a connection is still pending. Both flags are cleared after unbinding in onStop.
	 */
	private boolean audioConnected = false;
	private boolean audioBinding = false;

	/**
	 * Play the same roles for the cache service as audioConnected and audioBinding do for the
	 * audio service.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop. As a result each one is registered at most once per
	 * start.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Contents of the track-info dialog. showTrackInfo fills them, onSaveInstanceState stores them
	 * and onCreate reads them back, so the dialog can be rebuilt after recreation. showTrackInfo
	 * blanks artist, album and year, so of these only title, stream statistics and description
	 * come from it.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * hasNewHtml returns false for a URI equal to this value. For such a live stream,
	 * onPrepareDialog skips the download and shows empty stream info instead. The value is saved
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * The track whose info is being fetched. A non-null value after recreation makes onCreate
	 * treat the track-info state as open.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running track-info task. It is cancelled when the progress dialog is cancelled or in
	 * onDestroy, and cleared when its result is shown.
	 */
	TrackInfoTask pendingTask;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The last text written by setStatusText. It is kept so that onSaveInstanceState can store it
	 * and onCreate can show it again.
	 */
	private String statusText;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private int lastFlags = -536870913;
	private int lastFlagsCopy = -536870913;

	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
	 * it once refreshItem has been found, and the value is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * resources are expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist manager service loads, expands and saves the playlist, instead of it
	 * being built directly from resources. onStop saves only in this case, and onRestart reloads
	 * only in this case.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Three outcomes on connect. If the service holds a non-empty playlist that is the same
	 * playlist, the activity adopts the service's copy. If the service holds nothing or an empty
	 * playlist, the service is given the activity's playlist. If the service holds a different
	 * non-empty playlist, neither side is changed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef is read with get().
			// The later null check covers the case where that reference yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioConnected = true;

			if((playlist != null) && (audioService != null))
			{
				Playlist loaded = audioService.getPlaylist();
				if((loaded != null) && (loaded.size() != 0))
				{
					if(playlist.isSamePlaylist(loaded))
					{
						playlist = loaded;

						// Each path that hands a playlist to the service also sets playerType to
						// 2. This is the same value this activity sends in the PLAYER_TYPE extra.
						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(loaded);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}

				// Now that the player is known, the cache sync can mark the playing track's
				// status.
				startCacheSync();

				// An explicit index from the launching intent takes precedence over autoPlayFirst.
				// Both are cleared so that a later reconnect or list refresh does not start
				// playback again.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrackAt(0);

					autoPlayFirst = false;
				}
			}

			// Rebuilds the options menu so that onPrepareOptionsMenu can decide on "go to current
			// track" now that the service exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioConnected = false;
		}
	};

	/**
	 * On connect, it loads cache data, activates the player for this playlist when it is the one
	 * playing, gives the adapter access to the cache, and starts a sync. On disconnect, it
	 * detaches the cache from the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file and merges this podcast's own cache file into it.
			// onStart repeats the same pair of calls when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24821_cache.dat");

			// The player is activated only when the service is playing this very playlist.
			if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			// The adapter reads per-row download state from the cache service.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCache(cacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the snapshot and the adapter's cache so that rows stop reading from a service
			// that is gone.
			cacheBound = false;
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. titleBlinkOn records
	 * which state the next tick applies.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(titleBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and the time label, then reposts itself
	 * every 1000 ms while the service reports playing. Once playback is not playing it stops
	 * rescheduling. It does nothing without a service or a seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is still written to the seek bar, but the label shows
					// "0:00" instead of a formatted time.
					if(position != -1)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

			}
		}
	};

	/**
	 * Collapses the refresh action view. It also clears the pending flag so that a later menu
	 * creation does not restart the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenActionReady = false;
	}

	/**
	 * The playlist itself travels through the manager's static setCurrentPlaylist slot; the intent
	 * carries only the JSON file name. The slot is filled before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.action.SAVE",
				null, this, Podcast24821_PlaylistManager.class);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24821_playlist.json");
		Podcast24821_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when a playlist is given, the manager's action prefix, the title when it is
	 * non-empty, and a PendingIntent for the manager's load intent on the JSON file.
	 */
	private static Intent createPlayIntent(Context context,
										   Playlist pl,
										   int trackIndex,
										   String trackTitle)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
			context, AudioService.class);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if(pl != null)
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", pl.id);
		}

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
						Podcast24821_PlaylistManager.getActionPrefix());

		if(trackTitle != null && !trackTitle.isEmpty())
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
		}

		Intent plintent = Podcast24821_PlaylistManager.createLoadIntent(context, "Podcast24821_playlist.json");
		// With flags 0, PendingIntent.getService returns any existing PendingIntent that has the
		// same request code and an equal intent, leaving its extras unchanged. Taking a fresh code
		// from RequestCodes.next() keeps each load intent separate.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), plintent, 0));

		return intent;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0 and the caller's id as the
	 * request code. The context-menu download path passes RequestCodes.next(), so each download
	 * gets its own PendingIntent.
	 */
	static PendingIntent playPendingIntent(Context context, Playlist playlist,
										   int trackIndex, String trackTitle, int id)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		int iflags = 0;

		return PendingIntent.getService(context, id, intent, iflags);
	}

	/**
	 * Builds "title (album, artist, date) uri", keeping only the parts that are present, and wraps
	 * it in the listening_to string. For example, title "Grace", no album, artist "Choir", no date
	 * and uri "a.mp3" give "Grace (Choir) a.mp3". A track without a title gives the URI alone. A
	 * track without a title and without a URI gives an empty string inside listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackInfo = "";

		if(item != null)
		{
			String trackTitle = item.title;
			String trackAlbum = item.album;
			String trackArtist = item.artist;
			String trackYear = item.date;

			boolean showAlbum = (trackAlbum != null && trackAlbum.length() > 0);
			boolean showArtist = (trackArtist != null && trackArtist.length() > 0);
			boolean showYear = (trackYear != null && trackYear.length() > 0);

			if((trackTitle != null) && (trackTitle.length() > 0))
			{
				String info = trackTitle;
				// Album comes first. The date follows album or artist after a comma, and stands
				// alone inside the parentheses when it is the only extra.
				if(showAlbum || showArtist || showYear)
				{
					info += " (";
					if(showAlbum)
					{
						info += trackAlbum;
						if(showArtist)
						{
							info += (", " + trackArtist);
						}
						if(showYear)
						{
							// The date string is parsed by DateParser and shown as a date with
							// abbreviations, formatted for this context's locale.
							Date date = DateParser.parse(trackYear);
							info += (", " + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if(showArtist)
					{
						info += trackArtist;
						if(showYear)
						{
							Date date = DateParser.parse(trackYear);
							info += (", " + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if(showYear)
					{
						Date date = DateParser.parse(trackYear);
						info += DateUtils.formatDateTime(this,
							date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					info += ")";
				}

				// info begins with the non-empty title, so this test is always true here and a
				// space always separates the title from the URI.
				if(info.length() > 0)
				{
					info += " ";
				}

				trackInfo = info + item.uri;
			}
			else
			{
				String filename = item.uri;
				if((filename!= null) && (filename.length() > 0))
				{
					trackInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}


	/**
	 * Starts the manager's LOAD action for the JSON file with the given maximum age. onCreate
	 * passes one day or 0, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.action.LOAD",
				null, this, Podcast24821_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24821_playlist.json");

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * The same click listener receives both OK and Cancel and tells them apart by the button id.
	 * The cancel listener covers dismissal by back or by touching outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener ocll)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, ocl)
				.setNegativeButton(android.R.string.cancel, ocl)
				.setOnCancelListener(ocll).create().show();
	}

	/**
	 * Clears pendingTask and trackInfoItem right away, so a recreation after this point does not
	 * restart the fetch. The dialog work is posted to the handler: it removes the progress dialog
	 * (3), fills the info fields, and shows dialog 2, whose onPrepareDialog reads those fields.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 shoutcastInfo)
	{
		pendingTask = null;
		trackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastText;
					// This compares references with the instance returned by
					// TrackInfo2.empty(), not field contents.
					if((shoutcastInfo != null) && shoutcastInfo != TrackInfo2.empty())
					{
						String eol = System.getProperty("line.separator");
						// When the stream reports a song title, the dialog title becomes the item
						// title, a blank line, and then the song title.
						trackTitle = shoutcastInfo.getSongTitle().length() > 0 ? (item.title + eol + eol +
							shoutcastInfo.getSongTitle()) : item.title;

						// Builds five lines of stream statistics joined by the system line
						// separator: online status, current and unique listeners, peak, maximum
						// and bitrate.
						shoutcastText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							eol +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners) +
							eol +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
							eol +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
							eol +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackTitle = item.title;
						shoutcastText = "";
					}

					trackShoutcast = shoutcastText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// Reset so that a new description opens at the top instead of at the previous
					// track's scroll position.
					scrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the service and the playlist, persists its enum name under
	 * "REPEAT_MODE", and shows the message in the shared toast. The options-menu callers pass
	 * null, so they change the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the new mode is on disk before the method
				// returns.
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True for any non-null URI except the one stored in lastBadHtml.
	 */
	private boolean hasNewHtml(String trackURL)
	{
		return ((trackURL != null) && !trackURL.equals(lastBadHtml));
	}

	/**
	 * Resolves the cached file name to a path through the cache service and checks that the file
	 * exists. It returns false without a service or with an empty name. The field is copied to a
	 * local so that the null check and the call use the same reference while CacheSyncTask runs
	 * this off the UI thread.
	 */
	private boolean localFileExists(String filename)
	{
		AudioCacheService service = cacheService;
		return (service != null) && (filename != null) && (filename.length() > 0) &&
				new File(service.getFilePath(filename)).exists();
	}

	/**
	 * Looks up the label lazily on first use and reuses it afterwards.
	 */
	private void showCurrentTime(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * titleView is nulled by onStop and by playTrackAt, so it is looked up again here when needed.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	// Keeps the service's playlist position when the reloaded playlist replaces the one it plays.
	private void syncWithService(Playlist loadedPlaylist)
	{
		if((audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist already matches the activity's current one, the
				// index search is skipped and only the playback state is copied.
				if(!servicePlaylist.matches(playlist))
				{
					// A service playlist unrelated to the loaded one is left alone. The method
					// returns without handing the loaded playlist to the service.
					if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}

					// The service's index is kept when the loaded playlist has the same item at
					// that slot. Otherwise the playing item is searched for with indexOf and then
					// by URI. For example, if the playing episode was at 2 and sits at 4 after
					// reloading, areSame fails at 2 and the search returns 4.
					int index = servicePlaylist.getCurrentIndex();
					if((index == -1) ||
						!AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							index = loadedPlaylist.indexOf(currentTrack);
							if(index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is still -1 or out of range leaves the loaded playlist's
					// current index as it was.
					if(loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// The state is copied into the playlist because the local-file branch of
				// onCreateItemContextMenu reads playlist.playbackState rather than asking the
				// service.
				loadedPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist at all, so an idle service receives
			// the freshly loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Records the pending request first. Without the storage permission, it either explains and
	 * then asks, or asks directly. The request code is the group number, which lets
	 * onRequestPermissionsResult map it back to a media type. When the permission is already
	 * granted, it calls setAsMedia at once and clears the pending state.
	 */
	private void requestStoragePermission(int permissionRequestGroup, int itemId)
	{
		int permissionType;

		permissionGroup = permissionRequestGroup;
		pendingItemId = itemId;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										permissionGroup = -1;
										pendingItemId = -1;

										break;
									}

									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is the stored group (1, 2 or 3).
										// onRequestPermissionsResult switches on that same value.
										ActivityCompat.requestPermissions(
												Podcast24821.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionGroup);

										break;
									}

									default:
									{
										permissionGroup = -1;
										pendingItemId = -1;

										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionGroup = -1;
								pendingItemId = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestGroup);
			}
		}
		else
		{
			// Maps group 1, 2 and 3 to the ringtone, notification and alarm types. Any other value
			// sets nothing, but the pending state is still cleared below.
			switch(permissionRequestGroup)
			{
				case 1:
				{
					permissionType = RingtoneManager.TYPE_RINGTONE;

					setAsMedia(itemId, permissionType);
					break;
				}

				case 2:
				{
					permissionType = RingtoneManager.TYPE_NOTIFICATION;

					setAsMedia(itemId, permissionType);
					break;
				}

				case 3:
				{
					permissionType = RingtoneManager.TYPE_ALARM;

					setAsMedia(itemId, permissionType);
					break;
				}
			}

			permissionGroup = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the user first. OK opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult then continues to the storage permission step. Cancel or
	 * dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestGroup, int itemId)
	{
		permissionGroup = permissionRequestGroup;
		pendingItemId = itemId;

		showConfirmDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							permissionGroup = -1;
							pendingItemId = -1;
							break;
						}

						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app
							// whose setting should be shown.
							intent.setData(Uri.parse("package:" + "uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, 50);
							break;
						}

						default:
						{
							permissionGroup = -1;
							pendingItemId = -1;

							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionGroup = -1;
					pendingItemId = -1;
				}
			}
		);
	}

	/**
	 * Goes through a series of checks, each failure ending in a toast: storage must be mounted, a
	 * playlist must exist, the index must be valid, the track must not be a live stream, and a
	 * ringtone needs a phone radio. If all pass, it sends the item, its folder and the type to
	 * SetRingtoneService. Callers pass only the three RingtoneManager types, which
	 * getRingtoneTypeName accepts.
	 */
	private void setAsMedia(int itemId, int type)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem trackToSet = null;

				if(playlist.isValidIndex(itemId))
				{
					trackToSet = playlist.getItem(itemId);
				}

				if(trackToSet != null)
				{
					if(trackToSet.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if(!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", trackToSet);
						ringtoneIntent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index. If the adapter has an item at that row and the service
	 * is known, it hands over the playlist, activates the player and sends a play intent. The
	 * intent includes the track index and, when the cache has a saved position of 0 or more, a
	 * SEEK_TO resume point. Without an item or a service, only the current index changes.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}

		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent audio = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			audio.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

			if(cacheService != null)
			{
				int seekTo = cacheService.getProgress(item.uri);
				if(seekTo >= 0)
				{
					audio.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}

			startService(audio);

			// Forces setStatusText to look the title view up again.
			titleView = null;
			// Binds with the play intent when no connection exists yet. audioBinding stops onStart
			// from issuing a second bind in the meantime.
			if(!audioConnected)
			{
				audioBinding = true;
				bindService(audio, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Returns the display name for a RingtoneManager type, used in failure toasts. Any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int name = -1;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				name = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(name);
	}

	/**
	 * Seeds the manager's current playlist with a template built from the path, a manual source,
	 * the modes and the episode class name. It then starts EXPAND with the four resource array ids
	 * and the JSON file name. SAVE_AFTER_EXPANDING makes a separate save unnecessary after this.
	 * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24821_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24821/podcast_playlist_407387_214224_24821";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821_Episode";
		Podcast24821_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24821_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24821_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24821_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24821_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24821_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * On the first call it creates the adapter; later calls swap in the current playlist and the
	 * cache. It then restores the saved scroll row and handles any pending auto-play.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast24821));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
				if(cacheService != null)
				{
					adapter.setCache(cacheService);
				}
			}
		}

		restoreScrollPosition();

		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so auto-play runs when the service is stopped, or when
				// it is paused on a different playlist. A service paused on this same playlist is
				// not restarted.
				if(audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
				{
					playTrackAt(autoPlayTrack);
				}

				// Cleared whether or not playback started, so the launch request is used only
				// once.
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayFirst)
				{
					return;
				}

				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
				{
					playTrackAt(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Supplies the shuffle mode for the playlists built in expandPlaylist, in onCreate, and after
	 * load or expansion broadcasts.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the row stored under "listIndex" in this activity's preferences, or to 0 if none
	 * is stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, turning -1 into 0. -1 occurs, for example, with an empty
	 * list or a row taller than the screen. It also stores the playlist's playback state name and
	 * current index. Called from onPause and before a refresh.
	 */
	private void saveScrollPosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellularRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu already exists, it expands the refresh action view. Otherwise it records the
	 * request so that onCreateOptionsMenu can start the spinner once refreshItem exists.
	 */
	private void showRefreshSpinner()
	{
		boolean pending;
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			pending = true;
		}

		startProgressWhenActionReady = pending;
	}

	/**
	 * Each call starts a new CacheSyncTask and keeps only the newest in loadTask. On API 11 and
	 * later, execute() runs tasks one after another on AsyncTask's default serial executor.
	 */
	private void startCacheSync()
	{
		loadTask = new CacheSyncTask();
		if(loadTask != null)
		{
			loadTask.execute();
		}
	}

	private static boolean isCacheEnabled()
	{
		return true;
	}

	/**
	 * Negative indexes are ignored. The episode screen receives the row as TRACK_INDEX and the
	 * playlist through the manager's static slot. The launch is handed to
	 * AdLoader.showInterstitial wrapped in an IntentLauncher.
	 */
	@Override
	public void onItemClick(int idx)
	{
		if(idx < 0) return;

		Intent intent = new Intent(this, Podcast24821_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", idx);
		Podcast24821_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Keeps the last real position; -1 reports are dropped.
	 */
	@Override
	protected void onPositionChanged(int position, int duration)
	{
		if(position != -1)
		{
			lastProgress = position;
		}
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position, and
	 * onContextItemSelected decodes both. The groups are: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. The first
	 * branch handles remote tracks without a local copy; the second handles everything else.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(cacheService != null)
			{
				boolean playingCurrentTrack = true;

				if(item != null && item.isRemote() && !item.isLocalFile() &&
					!cacheService.hasLocalFile(item.uri))
				{
					if(showDownloadActions)
					{
						boolean canDownload = false;
						if(cacheService != null)
						{
							CacheItem.CacheStatus status = cacheService.getStatus(item.uri);

							// Download is offered when the status is none of queued, downloading,
							// downloaded or playing. Download-and-play is additionally hidden
							// while the track is streaming.
							canDownload = ((status != CacheItem.CacheStatus.QUEUED) &&
								(status != CacheItem.CacheStatus.DOWNLOADING) &&
								(status != CacheItem.CacheStatus.DOWNLOADED) &&
								(status != CacheItem.CacheStatus.PLAYING));
						}

						if(canDownload)
						{
							if(cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean canCancel = (cacheService != null) &&
						(cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
					if(canCancel)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if(cacheService != null)
					{
						CacheItem.CacheStatus status = cacheService.getStatus(item.uri);

						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						canStream = ((status != CacheItem.CacheStatus.STREAMING) &&
							(status != CacheItem.CacheStatus.DOWNLOADING) &&
							(status != CacheItem.CacheStatus.DOWNLOADED) &&
							(status != CacheItem.CacheStatus.PLAYING));
					}

					if(canStream)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// playingCurrentTrack stays true only when the service is playing this
					// playlist and this row is its current index. This also guarantees a non-null
					// audioService for the calls below.
					if(!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(position))
					{
						playingCurrentTrack = false;
					}

					if(playingCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					// Rewind appears when the current track can be stopped and its position is
					// past 0. For any other row it appears when the cache holds saved progress
					// greater than 0.
					if(playingCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// For local or downloaded tracks, the playlist's own playbackState, copied
					// from the service by syncWithService, decides the entries. Play is offered
					// unless this row is the one currently playing.
					if(!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(position))
					{
						playingCurrentTrack = false;
					}

					AudioService.PlaybackState state = playlist.playbackState;
					if(!playingCurrentTrack || (state != AudioService.PlaybackState.Playing))
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if(playingCurrentTrack)
					{
						if((state == AudioService.PlaybackState.Playing) ||
							(state == AudioService.PlaybackState.Preparing))
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if(state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						if((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache has a local file for the track.
					if((item != null) && cacheService.hasLocalFile(item.uri))
					{
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added outside the cacheService check, so it appears even while the cache
			// service is unbound.
			if(allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isHomeActivity()
	{
		return false;
	}

	@Override
	public String[] getActivityClasses()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast24821_activity_title);
	}

	/**
	 * Ads are shown only when the static gate allows them for the key "none".
	 */
	@Override
	protected boolean shouldShowAds()
	{
		return accessChecker.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the grant was given and a
	 * request is still pending, the flow continues to the storage permission step with the saved
	 * group and row; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if((permissionGroup != -1) && (pendingItemId != -1))
				{
					requestStoragePermission(permissionGroup, pendingItemId);
				}
			}
			else
			{
				permissionGroup = -1;
				pendingItemId = -1;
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
	 * Handles the transport and indicator buttons. Play, pause and stop go to the service only
	 * while it is bound.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent audio = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					audio.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					audio.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(audio);

					Analytics.logEvent("Podcast", "Play", "Podcast24821");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent audio = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(audio);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent audio = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(audio);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service is playing this playlist, it is told to step back. Otherwise
				// only the local current index moves, and the list is redrawn so that the
				// highlighted row shifts.
				if(isPlayingThisPlaylist())
				{
					Intent audio = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(audio);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent audio = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(audio);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a
				// toast. Without a playlist the cycle starts from OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode)
				{
					case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position, and -1 is passed on to the superclass. The group id picks
	 * the action. Every listed group returns true even when its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int position = item.getItemId();

		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId)
		{
			// Groups 1 to 3 first make sure the app may write system settings, then ask for
			// storage. Both steps end in setAsMedia with the group's media type.
			case 1:
			{
				if(allowRingtone)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}

				break;
			}

			case 2:
			{
				if(allowNotification)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}

				break;
			}

			case 3:
			{
				if(allowAlarm)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}

				break;
			}

			// Shares describeTrack's text as plain text. It falls back to "listening to" plus the
			// app name when that text is empty.
			case 4:
			{
				if(allowShare)
				{
					Intent sendIntent = null;

					if(playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if(track != null)
						{
							String textToShare = describeTrack(track);
							if(textToShare.length() == 0)
							{
								textToShare = getString(R.string.listening_to,
										AppUtils.getAppName(this, defaultTitleRes));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}

				break;
			}

			// Stores the track and opens progress dialog 3. onPrepareDialog then starts the
			// matching info task.
			case 6:
			{
				if(playlist != null)
				{
					AudioItem trackFromList = playlist.getItem(position);
					if(trackFromList != null)
					{
						trackInfoItem = trackFromList;
						showDialog(3);
					}
				}

				break;
			}

			// Download-and-play applies only to remote tracks that are not live streams. The
			// PendingIntent plays this row once the download finishes. It goes through the bound
			// cache service, or, when unbound, through a DOWNLOAD intent carrying the same
			// autoplay extras.
			case 11:
			{
				if(playlist != null)
				{
					AudioItem trackToDownload = playlist.getItem(position);

					if((trackToDownload != null) && trackToDownload.isRemote() &&
						!trackToDownload.type.isLiveStream())
					{
						PendingIntent playOnDownload = playPendingIntent(this,
								playlist, position, trackToDownload.title,
								RequestCodes.next());
						if(playOnDownload != null)
						{
							if(cacheService != null)
							{
								cacheService.startDownloadWithAutoplay(trackToDownload.uri,
									false, true, playOnDownload);
							}
							else
							{
								Intent download = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										trackToDownload.uri);
								download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
										playOnDownload);
								startService(download);
							}

							Analytics.logEvent("Podcast", "Play", "Podcast24821");
						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Same eligibility as group 11, but the download is started without autoplay.
			case 12:
			{
				if(playlist != null)
				{
					AudioItem trackToDownload = playlist.getItem(position);

					if((trackToDownload != null) && trackToDownload.isRemote() &&
						!trackToDownload.type.isLiveStream())
					{
						if(cacheService == null)
						{
							Intent download = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									trackToDownload.uri);
							download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(download);
						}
						else
						{
							cacheService.startDownload(trackToDownload.uri, false);
						}
					}
				}

				break;
			}

			// Cancelling requires the bound cache service; there is no intent fallback.
			case 13:
			{
				if((playlist != null) && (cacheService != null))
				{
					AudioItem trackToCancel = playlist.getItem(position);
					if(trackToCancel != null)
					{
						cacheService.cancelDownload(trackToCancel.uri);
					}
				}

				break;
			}

			// Stream and play both start the row through playTrackAt.
			case 14:
			case 15:
			{
				playTrackAt(position);

				Analytics.logEvent("Podcast", "Play", "Podcast24821");
				break;
			}

			// Pause and stop reach the service only when the row is the current track of the
			// playlist the service is playing.
			case 16:
			{
				if((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case 17:
			{
				if((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// For the current track, the service seeks to 0 and the saved progress is cleared. For
			// any other row, only the saved progress is reset, so the next playTrackAt sends
			// SEEK_TO 0. In both cases the list is redrawn.
			case 18:
			{
				if((audioService != null) && (playlist != null))
				{
					boolean handled = false;

					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}

						handled = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						handled = true;
					}

					if(handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Deletes through the bound service, or otherwise through a DELETE intent to
			// AudioCacheService.
			case 19:
			{
				if(playlist != null)
				{
					AudioItem trackToDelete = playlist.getItem(position);

					if(trackToDelete != null)
					{
						if(cacheService == null)
						{
							Intent delete = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									trackToDelete.uri);
							startService(delete);
						}
						else
						{
							cacheService.deleteItem(trackToDelete.uri);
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
	 * Restores the saved dialog and menu state, reads the auto-play row from the intent, and then
	 * picks the playlist source. It either starts a manager load, builds the playlist directly
	 * from resources, or waits for a load or expansion that is already running.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24821_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoOpen;

		if(savedState != null)
		{
			trackInfoOpen = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoOpen;
			lastBadHtml = savedState.getString("LastBad7Html");

			// A non-null item means a fetch was in progress, so the track-info state is treated as
			// open.
			trackInfoItem = savedState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
			{
				trackInfoOpen = true;
			}

			trackTitle = savedState.getString("TrackInfoTitle");
			trackAlbum = savedState.getString("TrackInfoAlbum");
			trackArtist = savedState.getString("TrackInfoArtist");
			trackYear = savedState.getString("TrackInfoYear");
			trackShoutcast = savedState.getString("TrackInfoShoutcast");
			trackDescription = savedState.getString("TrackInfoDescription");
			scrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if(statusText != null)
			{
				setStatusText(statusText);
			}

			startProgressWhenActionReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoOpen = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is made and the activity waits for the manager's broadcast.
		if(!Podcast24821_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast24821_track_types,
				R.array.Podcast24821_track_files);
			if(playlistIsExpandable)
			{
				needRefreshAction = true;

				// Passes one day as the maximum age normally, and 0 when the track-info dialog or
				// its fetch is being restored.
				long loadMaxAgeMillisecs = (!showingTrackInfo) && !trackInfoOpen ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(loadMaxAgeMillisecs);
			}
			else
			{
				// Non-expandable resources are turned into the playlist here and shown
				// immediately, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24821/podcast_playlist_407387_214224_24821";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Podcast24821_track_files,
					R.array.Podcast24821_track_titles, R.array.Podcast24821_track_descriptions,
					R.array.Podcast24821_track_types);

				filled.source = Playlist.PlaylistSource.MANUAL;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821_Episode";

				playlist = filled.build();
				refreshList();
			}
		}
		else
		{
			// The flags are recomputed only on a fresh start; after recreation they were restored
			// from the bundle.
			if(savedState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast24821_track_types,
					R.array.Podcast24821_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if(Podcast24821_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the pending task and
	 * removes the dialog. Dialog 2 inflates the info layout into trackInfoView, and
	 * onPrepareDialog fills that view each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling does something only while a task is pending; once
						// showTrackInfo has cleared the task, it does nothing.
						if(pendingTask != null)
						{
							pendingTask.cancel(true);

							pendingTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}

			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Pins share as an always-visible action, or removes it. Keeps refresh only for expandable
	 * playlists and replays a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(showShareAction)
		{
			MenuItem shareButton = menu.findItem(R.id.share);
			if(shareButton != null)
			{
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareButton != null)
				{
					shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButton.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenActionReady)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any pending info task and drops the item and the service reference before the base
	 * teardown.
	 */
	@Override
	public void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * handled stays false for items not matched here, which passes them to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Go-to-current-track needs the service to be playing this playlist with a current
				// index. Otherwise a "no current track" toast is shown and the item still counts
				// as handled.
				if((playlist != null) && (audioService != null))
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if(playingThisPlaylist && (currentIndex != -1))
					{
						Intent intent = new Intent(this, Podcast24821_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);

						Podcast24821_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
					}
				}

				if(!handled)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}

				break;
			}

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll row is saved before the expansion replaces the list, so refreshList
				// can restore it.
				saveScrollPosition();
				expandPlaylist();

				Analytics.logEvent("Podcast", "Refresh", "Podcast24821");
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.share:
			{
				String trackTitle = "";

				// While the service is active, the share text is "listening to" plus the
				// now-playing text, followed by the current track's URI. Now-playing text equal to
				// the no_track string is skipped. Without an active service, describeTrack of the
				// playlist's current item is used, and the app name is the last fallback.
				if((audioService != null) && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if((nowPlaying != null) && (nowPlaying.length() > 0) &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if(currentTrack != null)
					{
						if(trackTitle.length() > 0)
						{
							trackTitle = trackTitle + " ";
						}

						trackTitle = trackTitle + currentTrack.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					trackTitle = describeTrack(playlist.getCurrentItem());
				}

				if(trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

				startActivity(intent);
				handled = true;
				break;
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
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			default:
				break;
		}

		return(handled || super.onOptionsItemSelected(item));
	}

	/**
	 * The scroll row is saved every time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();

		returningFromConfig = false;
	}

	/**
	 * For dialog 2 it fills the info sections. For dialog 3 it starts the right info task for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			if(showingTrackInfo)
			{
				if(trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(title != null)
					{
						// An empty or missing title is replaced by the track_has_no_title string.
						String text = (trackTitle != null) && trackTitle.length() > 0 ?
								trackTitle : getString(R.string.track_has_no_title);
						title.setText(text);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View underline = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Each section (artist, album, year, stream statistics, description) has a
					// heading, a rule and a text view. All three are shown when the value is
					// non-empty and set to GONE otherwise.
					if((trackArtist != null) && (trackArtist.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					underline = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if((trackAlbum != null) && (trackAlbum.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					underline = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if((trackYear != null) && (trackYear.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					underline = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if((trackShoutcast != null) && (trackShoutcast.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					underline = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if((trackDescription != null) && (trackDescription.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollable = (ScrollView)trackInfoView.
								findViewById(R.id.scrollview);
							if(scrollable != null)
							{
								scrollable.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Posted so the scroll happens after the new description
										// text has been laid out.
										scrollable.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(underline != null)
						{
							underline.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		else if(id == 3)
		{
			final AudioItem trackToFind = trackInfoItem;
			if(trackToFind != null)
			{
				// A live stream is fetched with Downloader unless its URI equals lastBadHtml; in
				// that case empty info is shown at once.
				if(trackToFind.type.isLiveStream())
				{
					if(hasNewHtml(trackToFind.uri))
					{
						trackInfoItem = trackToFind;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(trackToFind, info);
							}
						};

						Downloader downloader = new Downloader(callback);
						pendingTask = downloader;
						downloader.execute(trackToFind.uri);
					}
					else
					{
						showTrackInfo(trackToFind, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = trackToFind;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 info)
						{
							showTrackInfo(trackToFind, info);
						}
					};

					if(trackToFind.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;

						try
						{
							String trackURL = trackToFind.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
							{
								// Asset tracks live under the playlist's folder. For example,
								// folder "sermons" and uri "ep1.mp3" open the asset
								// "sermons/ep1.mp3".
								trackURL = folder + "/" + trackURL;
							}

							AssetFileDescriptor afd = getAssets().openFd(trackURL);
							assetTask.execute(afd);
						}
						catch(IOException ioe)
						{
							// On a failed asset open, the pending state is cleared. Removal of the
							// progress dialog is posted so it runs after the current showDialog
							// call finishes.
							ioe.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;

							if(handler != null)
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
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(trackToFind.uri);
					}
				}
			}
			else
			{
				// With no track recorded, there is nothing to fetch, so the progress dialog is
				// removed again through the handler.
				if(handler != null)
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
	}

	/**
	 * "Go to current track" is visible only when the service is playing this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			boolean canSelect = false;

			if((playlist != null) && (audioService != null))
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				if(playingThisPlaylist && (currentIndex != -1))
				{
					canSelect = true;
				}
			}

			item.setVisible(canSelect);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the permission groups, and only the first result is checked.
	 * setAsMedia uses the row stored before the request. The pending state is cleared afterwards
	 * in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] results)
	{
		int permissionType = -1;

		switch(requestCode)
		{
			case 1:
			{
				permissionType = RingtoneManager.TYPE_RINGTONE;
				if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsMedia(pendingItemId, permissionType);
				}

				break;
			}

			case 2:
			{
				permissionType = RingtoneManager.TYPE_NOTIFICATION;
				if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsMedia(pendingItemId, permissionType);
				}

				break;
			}

			case 3:
			{
				permissionType = RingtoneManager.TYPE_ALARM;
				if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsMedia(pendingItemId, permissionType);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
		}

		permissionGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * For expandable playlists, it resets the ad loader and reloads according to the manager's
	 * saved status. EXPANDED expands again. SAVED loads with a one-day maximum age (24*60*60*1000
	 * = 86,400,000 ms). Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistIsExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast24821_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long loadMaxAgeMillisecs = 24 * 60 * 60 * 1000;
				loadPlaylist(loadMaxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		returningFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The description's scroll offset is refreshed from the
	 * view only while the info dialog is showing; otherwise the last known value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the audio service with a START intent, and registers the four
	 * local receivers. The cache service is both started and bound, so it keeps running as a
	 * started service after onStop unbinds it. An already bound cache service instead reloads its
	 * cache files.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		if(!audioConnected && !audioBinding)
		{
			audioBinding = true;
			Context context = this;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
				context, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheConnecting)
		{
			cacheConnecting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT asks the system to treat the cache service as important as this
			// client while it is bound.
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT|Context.BIND_AUTO_CREATE);
		}
		else if(cacheBound && (cacheService != null))
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24821_cache.dat");
		}

		if(cacheReceiver == null)
		{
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
			if(cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter configFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			configFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			configFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, configFilter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. Cancels the cache
	 * sync, unbinds both services, unregisters the receivers, and drops view references and the
	 * spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistIsExpandable)
		{
			if(!Podcast24821_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if(audioConnected)
		{
			unbindService(audioConnection);

			audioConnected = false;
			audioBinding = false;
		}

		// The adapter's cache is detached before the cache service is released, so rows stop
		// reading from it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
		{
			adapter.setCache((CacheSnapshot)null);
		}

		// Called while cacheService is still set; the lines below null it.
		AudioCacheService.requestSaveCache(this, cacheService);
		if(cacheBound)
		{
			unbindService(cacheConnection);

			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}

		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {}

	// Brings the cache status of every playlist track in line with the player and the files on storage.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Runs on a worker thread and reads the activity's playlist and service fields directly.
		 * It returns whether any cache entry changed, and onPostExecute uses that to redraw the
		 * list.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			AudioCacheService cacheService = Podcast24821.this.cacheService;
			boolean updateAdapter = false;

			if((playlist != null) && (cacheService != null))
			{
				// If external storage cannot be checked, every local-file test below counts as
				// missing.
				boolean checkLocalFiles = StorageUtils.isExternalStorageAvailable();
				boolean allowDownload = StorageUtils.isDownloadAllowed();

				if(audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// When another playlist is playing, AudioItem.empty() is used as the value
					// tracks are compared against.
					AudioItem highlightedTrack = playingThisPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for(int pos = 0; pos < count && !this.isCancelled(); pos++)
					{
						AudioItem track = playlist.getItem(pos);
						if(track != null)
						{
							String trackURL = track.uri;
							boolean isHighlighted = track.isSameAs(highlightedTrack);

							if(cacheService.isCached(trackURL))
							{
								CacheItem item = cacheService.getItem(trackURL);
								// An entry marked available whose file is gone becomes
								// unavailable. A DOWNLOADED entry that is not marked available
								// becomes available if its file exists, and is reset to NONE
								// otherwise.
								if(item.available)
								{
									if(!(checkLocalFiles && localFileExists(item.fileName)))
									{
										cacheService.setAvailable(trackURL, false);
										updateAdapter = true;
									}
								}
								else if(item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if(checkLocalFiles && localFileExists(item.fileName))
									{
										cacheService.setAvailable(trackURL, true);
									}
									else
									{
										cacheService.setStatus(trackURL, CacheItem.CacheStatus.NONE);
									}

									updateAdapter = true;
								}

								CacheItem.CacheStatus status = item.status;

								// Queued remote, non-live tracks resume downloading when downloads
								// are allowed.
								if(allowDownload && (status == CacheItem.CacheStatus.QUEUED))
								{
									if(track.isRemote() && !track.type.isLiveStream())
									{
										cacheService.startDownload(track.uri, false);
									}
								}
								else if(((status == CacheItem.CacheStatus.PLAYING) ||
										(status == CacheItem.CacheStatus.STREAMING)) &&
										(!playingThisPlaylist || !isHighlighted))
								{
									cacheService.setStatus(trackURL, CacheItem.CacheStatus.STOPPED);
									updateAdapter = true;
								}
							}

							// The highlighted track's status follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other player state
							// skips it without setting updateAdapter.
							if(playingThisPlaylist && isHighlighted)
							{
								CacheItem.CacheStatus newStatus;
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else if(audioService.isPaused())
								{
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								else
								{
									continue;
								}

								cacheService.setStatus(trackURL, newStatus);
								updateAdapter = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only file availability is reconciled. The continue
					// statements skip entries that need no change, so updateAdapter is set only
					// for real changes.
					int count = playlist.size();
					for(int pos = 0; pos < count && !this.isCancelled(); pos++)
					{
						AudioItem track = playlist.getItem(pos);
						if(track != null)
						{
							String trackURL = track.uri;

							if(cacheService.isCached(trackURL))
							{
								CacheItem item = cacheService.getItem(trackURL);
								if(item.available)
								{
									if(checkLocalFiles && localFileExists(item.fileName))
									{
										continue;
									}

									cacheService.setAvailable(trackURL, false);
								}
								else
								{
									if(item.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if(checkLocalFiles && localFileExists(item.fileName))
									{
										cacheService.setAvailable(trackURL, true);
									}
									else
									{
										cacheService.setStatus(trackURL, CacheItem.CacheStatus.NONE);
									}
								}

								updateAdapter = true;
							}
						}
					}
				}
			}

			return(updateAdapter);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object result)
		{
			// Redraws only when the background pass changed something and the task was not
			// cancelled.
			boolean updateAdapter = (Boolean)result;

			if(!this.isCancelled())
			{
				if(updateAdapter && (recyclerView != null))
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the shown
	 * one, a failed load triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				boolean play = true;

				// Decided before the playlist is replaced. && binds tighter than ||, so play is
				// false when there is no service, or when the service holds a different playlist.
				// A service without a playlist still gets the new one.
				if((audioService == null) || (audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					play = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24821_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// A loaded playlist always starts with repeat OFF and the activity's shuffle
					// mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);
					refreshList();
					// Only a loaded playlist is saved here. The expansion intent already asked the
					// manager to save after expanding.
					savePlaylist();
					if(play)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// When no saved playlist could be loaded, it is built again through an expansion.
				expandPlaylist();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean play = true;

				if((audioService == null) || (audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					play = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24821_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);
					refreshList();
					if(play)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24821.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String statusName = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Redraws the list on cache status changes. Shows a toast when a deleted file belongs to this
	 * playlist. Resyncs when either of the two cache files this activity uses finishes loading.
	 * Shows cache error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter;
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				int pos;
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(playlist != null)
					{
						pos = playlist.indexOfUri(fromUri);
						if(pos != -1)
						{
							Toast.makeText(Podcast24821.this, R.string.downloaded_file_deleted,  Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if(filename != null)
				{
					// Only the shared cache file and this podcast's own cache file trigger a
					// resync.
					if(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast24821_cache.dat"))
					{
						startCacheSync();

						adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if((message != null) && (message.length() > 0))
				{
					Toast.makeText(Podcast24821.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * All service broadcasts are ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates reach the label only while a seek bar exists, and the label
				// view is looked up lazily.
				if(seekBar != null)
				{
					int position = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String currentTime = TimeFormatter.format(position);
					if(currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

					if(currentTimeView != null)
					{
						currentTimeView.setText(currentTime);
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if(error != null)
				{
					// Service errors replace the title text and are kept in statusText, so they
					// survive recreation.
					setStatusText(error);
				}
			}
		}
	}
}
