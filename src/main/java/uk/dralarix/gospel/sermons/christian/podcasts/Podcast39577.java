/*
 * Drives a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and passes play, pause, download, share and ringtone requests on to
 * services. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers. onStop saves an expandable playlist, cancels the sync task, unbinds both services and
 * unregisters the receivers, so code that touches audioService or audioCacheService has to cope
 * with them being unset. Loading and expanding run in Podcast39577_PlaylistManager, which hands
 * its result back through a static current playlist plus a broadcast that PlaylistManagerReceiver
 * handles. CacheSyncTask brings cache entries in line with storage after each bind or cache load,
 * and the track info dialogs and pending permission requests keep their state in fields that are
 * carried across recreation in the saved bundle.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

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

//
// Main activity
//
public class Podcast39577
		extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
				PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Ad preference key passed to the shared ad gate in shouldShowAds; whatever the gate returns
	 * for it is used as the answer to whether ads appear.
	 */
	private static final String PREFERRED_ADS = "none";

	/**
	 * Gates the download and download-and-play entries in the item context menu; being static, one
	 * value covers every instance of this activity.
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Static, so one ad gate instance is shared by every instance of this activity for the life of
	 * the process.
	 */
	private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();
	/**
	 * Last text put in the track title view; saved under "StatusText" and re-applied through
	 * setStatusText when onCreate restores state.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; many handlers null-check
	 * it because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound is set once the cache service connects; cacheConnecting is set before bindService
	 * in onStart so a second onStart before the connection arrives does not bind twice; onStop
	 * clears both.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;
	/**
	 * Set on connect and nulled in onStop right after unbinding; the adapter receives it through
	 * setCache and loses it again in onStop and on disconnect.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recently started sync; each bind, cache load or connection replaces it,
	 * and onStop cancels whichever one is held at that moment.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and read in onPrepareDialog to fill the sections and
	 * in onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	// Saving track info
	int trackInfoScrollY;
	/**
	 * Track info texts are written by fillTrackInfo or the asset error path, shown section by
	 * section in onPrepareDialog, and saved and restored under matching bundle keys; an empty
	 * string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Passed to AppUtils.getAppName when share text falls back to the app name; -1 is its starting
	 * value.
	 */
	int sourceIndex = -1;
	// State for actions that are postponed until the required permissions have been granted
	private int pendingPermissionType = -1;
	/**
	 * Both pending values at -1 means no permission-gated action is waiting; onActivityResult
	 * resumes only when both are set, and every grant, refusal or cancel path puts them back to
	 * -1.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Item whose info the progress dialog (3) is fetching; onPrepareDialog(3) reads it to pick a
	 * task, and it is saved as a parcelable under "GettingTrackInfo" so a recreated activity
	 * starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelled with interruption when the progress dialog is cancelled or
	 * the activity is destroyed, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Live-stream uri compared by isNewBadHtml; when an item's uri equals it, onPrepareDialog
	 * skips the network fetch and shows empty info. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for this podcast's track resources; when true the playlist
	 * is loaded or expanded through the manager service, reloaded in onRestart and saved in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first of setupList or the service connection to find the player free plays
	 * track 0 and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true when a configuration change retains a non-configuration instance and back to
	 * false in onPause.
	 */
	private boolean resumeFromRetain;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item from the last built options menu, or null when the menu has none;
	 * startRefreshing and stopRefreshing expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner that was requested before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only when the playlist is
	 * expandable.
	 */
	private boolean needsRefresh;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and it is
	 * saved so the dialog can be rebuilt after rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Play mode read from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One toast is reused for repeat mode messages so a quick run of taps replaces the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int unsetMarker = -536870913;
	private int lastPosition = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These three flags gate the ringtone, notification and alarm context actions (groups 1, 2 and
	 * 3) in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the share entry in the item context menu and its handler; showShareAction
	 * decides whether the action bar keeps its share item.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink timer tick so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; used once,
	 * by setupList or by the service connection, whichever sees the playlist and service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Reconciles playlists on connect: an empty player gets this activity's list, a player already
	 * holding the same list is adopted so both sides share one copy, and a player busy with a
	 * different list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; a null result from get() leaves
			// audioService null and the playlist handling below is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist temp = audioService.getPlaylist();
				if (temp == null || temp.size() == 0)
				{
					// The player does not have a playlist.  Set the player's playlist to our playlist.
					audioService.setPlaylist(playlist);
					// Every play path in this class uses player type 2, and setActive(true) makes
					// the player report this list as the active one.
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					// The player already has a matching playlist with one or more items.  Use the player's copy.
					if (playlist.isSamePlaylist(temp))
					{
						// After this swap the activity and the service hold the same Playlist
						// object, so index and state changes made by either side are seen by both.
						playlist = temp;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(temp);
						}
					}
				}

				// Since we now have a playlist, sync the cache
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// Consumes a pending auto-play when the service binds after the list is already
				// set up; otherwise setupList handles it.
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
			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the player can be queried.
			supportInvalidateOptionsMenu();
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect selects the shared cache file and merges this podcast's own cache file into it
	 * (the same pair onStart runs on a rebind), then hands the service to the adapter and starts a
	 * sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39577_cache.dat");

			// Re-activating the player only when it holds this list refreshes the current row's
			// status now that cache states can be read.
			if (audioService != null && playlist != null)
			{
				// Refresh the current item's status now that the cache is available
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}
			}

			// recyclerView is set in onCreate before any bind, but its adapter is null until
			// setupList runs; in that case setupList passes the cache service when it creates the
			// adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		// Drops the adapter's cache reference so rows no longer query a disconnected service;
		// cacheConnecting is left set, so a new bind waits until onStop clears the flags.
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			loadingItem = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};
	private Playlist playlist;
	private CacheSnapshot loadingItem;
	/**
	 * Each tick toggles currentTimeView's visibility; the view is found lazily elsewhere, so ticks
	 * before it is found do nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * seekBar and titleView are cached view lookups that onStop nulls; currentTimeView is looked
	 * up on first use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Last valid position reported through onPositionChanged; a report of -1 leaves it unchanged.
	 */
	private int pendingSeek;
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself every 1000
	 * ms while the service is playing; once playback stops the chain ends and has to be posted
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the player has none; the label then shows "0:00",
					// while the -1 itself still goes to setProgress.
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							// TimeFormatter turns the service position into the label text, the
							// same conversion the POSITION_CHANGED broadcast uses.
							String timeText = TimeFormatter.format(position);
							currentTimeView.setText(timeText);
						}
					}
					else
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						// Posting through the seek bar runs the next update on the main thread,
						// where the view may be touched.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Collapses the spinner action view and clears the replay flag so a later onCreateOptionsMenu
	 * does not start it again.
	 */
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.action.SAVE",
				null, this, Podcast39577_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39577_playlist.json");
		Podcast39577_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps the play intent so another component can fire it later; case 11 of
	 * onContextItemSelected gives it to the cache service to play once a download finishes.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title,
			int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Besides the track index and player type, the intent carries the playlist id, the manager's
	 * action prefix and a pending service intent that loads Podcast39577_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39577_PlaylistManager.getActionPrefix());
		// Null or empty titles are left out of the intent.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast39577_PlaylistManager.createLoadIntent(context, "Podcast39577_playlist.json");
		// RequestCodes.next supplies a fresh request code so this pending intent is not merged
		// with other pending service intents that have the same base intent.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	//
	// Builds the "listening to" text for an item: title (artist, album, date) followed by the item's uri
	//
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The bracket holds artist, album and date joined by ", " with missing parts
				// skipped. Example: title "Ep 1" with only album "Series" takes the album branch,
				// giving "Ep 1 (Series)", then a space and the uri. With only a date the bracket
				// holds just the formatted date.
				if (hasArtist || hasAlbum || hasDate)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasDate)
						{
							// The date string goes through DateParser and is shown as an
							// abbreviated calendar date in the device locale.
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (!hasAlbum)
					{
						if (hasDate)
						{
							details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						details = details + album;
						if (hasDate)
						{
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				// Inside this branch title is non-empty, so a single space always separates it
				// from the uri.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else
			{
				// With no title the uri alone is used; with neither, the argument to the
				// listening_to text is empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// The result is always formatted through the listening_to resource, so it carries that
		// resource's wording even when the item text is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
	 * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.action.LOAD",
				null, this, Podcast39577_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39577_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the "which" argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called from a task callback; the dialog swap is posted to the main handler, and the pending
	 * fields are cleared first so a save taken afterwards no longer asks to restart the fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) rebuilds it; the scroll offset is reset so new info opens at
					// the top.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and this playlist and stores its enum name under
	 * "REPEAT_MODE" in private preferences; a null or empty message skips the toast, as the
	 * options menu paths do.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			// commit writes synchronously on the calling thread, so the stored mode is on disk
			// before this method returns.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With usable info the title gets the stream's song title after a blank line, and the stream
	 * section lists online status, current and unique listeners, peak, maximum and bitrate, one
	 * per line. Artist, album and year are always emptied, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcastText;
		// The comparison with TrackInfo.empty() is by reference, so only that exact object counts
		// as no info.
		if (info != null && info != TrackInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcastText = getString(info.online != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			// Without info only the item's own title and description are shown.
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
	 * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Records the type and index, then either acts at once if storage write is already granted or
	 * asks for it. The request code is the type itself (1, 2 or 3), which
	 * onRequestPermissionsResult maps back to the same action.
	 */
	private void requestStoragePermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests explaining the need, a dialog is shown first and the real
			// request happens only if the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast39577.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// Types 1, 2 and 3 become sound types 1, 2 and 4, which getSoundTypeName names ringtone,
		// notification sound and alarm sound; the pending state is then cleared.
		switch (type)
		{
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Stores the text for the saved state and shows it in the title view, which is looked up again
	 * after onStop or playTrack clear the cached reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * On OK opens the system screen for changing system settings for this package with request
	 * code 50; onActivityResult then checks again and continues into the storage permission with
	 * the stored type and index.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
	 * ringtones only, a phone radio; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * through broadcasts.
	 */
	private void setAsSound(int index, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					// A live stream has no fixed file to install, so the toast names the requested
					// sound type through getSoundTypeName.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets the playlist's current index, hands the list to the service and starts its play action,
	 * adding a resume offset when the cache has saved progress for the item. The item comes from
	 * the adapter, so nothing plays until setupList has created one.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		else
		{
			item = null;
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				// A negative saved progress means none was stored, and the intent then leaves out
				// SEEK_TO.
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
				{
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// Clearing the cached title view makes setStatusText look it up again.
			titleView = null;
			// A play request issued before the service is bound also binds it, so the connection
			// callback can reconcile playlists.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name; any other value, including 3, throws
	 * IllegalArgumentException, which is why callers convert the alarm's permission type 3 into 4
	 * first.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * Publishes a freshly built playlist shell as the manager's current playlist, then sends
	 * EXPAND with the resource ids of files, titles, descriptions and types, asking the manager to
	 * save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
	 * it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast39577_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast39577/podcast_playlist_407387_214224_39577";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = Podcast39577.this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577_Episode";
		// This local shadows the field, so the shown list does not change until the
		// PLAYLIST_EXPANDED broadcast swaps in the manager's result.
		Playlist playlist = expander.build();
		Podcast39577_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast39577_track_files);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast39577_track_titles);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast39577_track_descriptions);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast39577_track_types);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39577_playlist.json");

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshing();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist and cache,
	 * then restores the saved scroll position and handles any pending auto-play.
	 */
	private void setupList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast39577);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// Auto-play starts only when the player is stopped, or paused on a different list, so
			// an episode of this list that the user paused is not restarted; the index is consumed
			// either way.
			if (autoPlayTrack >= 0)
			{
				boolean playingOurList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingOurList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean playingOurList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingOurList))
					{
						playTrack(0);
					}
				}
				else
				{
					// Nothing was pending, so there is no flag to clear.
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode used when building or adopting a playlist and by the shuffle
	 * indicator; the starting value here is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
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
	 * Scrolls to the index saved under "listIndex" in this activity's private preferences, or to
	 * the top when none is saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible or the list is empty,
	 * along with the playlist's playback state name and current index; runs in onPause and before
	 * a refresh.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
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
	 * True only while the bound player holds this activity's playlist; the broadcast receiver and
	 * the prev and next buttons rely on it.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * From API 23 writing system settings needs a per-app grant checked by
	 * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only a telephony manager that reports PHONE_TYPE_NONE counts as no phone; for example a
	 * tablet without a radio returns false and its ringtone request is refused, while a missing
	 * manager is treated as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports a different state, so it is treated as
	 * unavailable.
	 */
	private static boolean isStorageMounted()
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			return true;
		}
		return false;
	}

	/**
	 * Expands the refresh action view now if the menu exists, otherwise records the request so
	 * onCreateOptionsMenu can start it.
	 */
	private void startRefreshing()
	{
		boolean wait = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			wait = false;
		}
		refreshSpinning = wait;
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indices are ignored.
		if (index < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast39577_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode screen reads the playlist from the manager's static slot, and the launch
		// goes through an interstitial ad helper that starts the intent afterwards.
		Podcast39577_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void onPositionChanged(int position, int duration)
	{
		// Keeps the last real position; -1 reports are ignored.
		if (position != -1)
		{
			pendingSeek = position;
		}
	}

	//
	// This callback handles requests to populate the context menu for a list item
	//
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Group ids chosen here are the cases in onContextItemSelected, and each entry's item id
		// is the row index. Without a cache service only the share entry can be added.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				boolean playingCurrent = true;
				// This branch covers remote items not yet in the cache: download entries, cancel,
				// stream, and pause, stop and rewind taken from the service; cached or local items
				// go to the else branch.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (downloadOptionsEnabled)
					{
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; download-and-play is also withheld while it is
						// streaming.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
					if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)
					{
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					// playingCurrent stays true only when the player holds this list and the row
					// is its current index, which also means audioService is non-null for the
					// checks that follow.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index))
					{
						playingCurrent = false;
					}

					if (playingCurrent && audioService.isPlaying())
					{
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}

					if (playingCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index))
					{
						playingCurrent = false;
					}

					// What is the state of the player?
					AudioService.PlaybackState playerState = playlist.playbackState;

					// The local branch reads the state from the playlist, which syncPlayerPlaylist
					// and the shared copy keep in step with the player.
					if (!playingCurrent || playerState != AudioService.PlaybackState.Playing)
					{
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}

					if (playingCurrent)
					{
						if (playerState == AudioService.PlaybackState.Playing ||
								playerState == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items with a cache entry.
					if (item != null && audioCacheService.isCached(item.uri))
					{
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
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
		// The list of activity class names comes from a string array resource.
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
		return getString(R.string.Podcast39577_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Returns the ad gate's answer for the PREFERRED_ADS key unchanged.
		return andromoHelper.isAllowed(this, PREFERRED_ADS);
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
		// Loads a banner into contentAdLayout after the base class has loaded its own ads.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Called when an activity you launched exits, giving you the requestCode you started it with,
	// the resultCode it returned, and any additional data from it.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request 50 is the system write-settings screen opened by
			// requestWriteSettingsPermission; if the grant is now present the storage step runs
			// next, otherwise the pending action is dropped.
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingItemIndex != -1)
					{
						requestStoragePermission(pendingPermissionType, pendingItemIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Called when the activity has detected the user's press of the back key.
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands this playlist to the service before starting it, so the service plays
			// this list from its current index, or from 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);

					// Log the play event
					Analytics.logEvent("Podcast", "Play", "Podcast39577");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the player holds this list the service moves tracks; otherwise only the
				// playlist's current index moves and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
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
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast naming the new mode; with no playlist the cycle starts as if
				// the mode were OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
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
		// The item id is the row index that onCreateItemContextMenu passed to menu.add, and the
		// group id chooses the action.
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				// Stores the item and shows progress dialog 3; onPrepareDialog starts the info
				// task from pendingItem.
				case 6:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Setting a sound first needs the system write-settings grant and then storage
				// write; each type passes its permission code (1, 2 or 3) through both steps.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				// Download then auto-play: the pending play intent is handed to the cache service
				// to fire once the file is ready. A bound cache service is called directly;
				// otherwise the service is started with a DOWNLOAD intent carrying the same uri,
				// flag and pending intent.
				case 11:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							PendingIntent intent = buildPlayPendingIntent(this, playlist, index, selectedItem.title,
									requestCode);
							if (intent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, intent);
								}
								else
								{
									Intent cacheIntent = new Intent(
											"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
											selectedItem.uri);
									cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra(
											"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
									startService(cacheIntent);
								}

								// Log the play event
								Analytics.logEvent("Podcast", "Play", "Podcast39577");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only, through the bound service or a DOWNLOAD intent with AUTOPLAY
				// false; live streams and local items are skipped.
				case 12:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										selectedItem.uri);
								cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
				{
					playTrack(index);

					// Log the play event
					Analytics.logEvent("Podcast", "Play", "Podcast39577");
					break;
				}
				// Pause and stop act only when the row is the current item of this list inside the
				// player, so a menu left open after the track changed cannot pause a different
				// track.
				case 16:
				{
					boolean doPause = false;
					if (audioService != null)
					{
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index))
						{
							doPause = true;
						}
					}
					if (doPause)
					{
						// Update indicator on current row
						audioService.playerType = 2;
						audioService.setActive(true);
						// Now pause in service
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17:
				{
					boolean doStop = false;
					if (audioService != null)
					{
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index))
						{
							doStop = true;
						}
					}
					if (doStop)
					{
						// Update indicator on current row
						audioService.playerType = 2;
						audioService.setActive(true);
						// Now stop playback in service
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Rewind moves to 0: for the playing current item the service seeks and the cached
				// progress is reset; for any other row only the cached progress is reset, so its
				// next play starts at the beginning.
				case 18:
				{
					int seekTo = 0;

					// Update service playhead
					boolean updateService = false;
					boolean updateAdapter = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							updateService = true;
						}
						if (updateService)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(seekTo);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), seekTo);
							}
							updateAdapter = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), seekTo);
							updateAdapter = true;
						}

						// Update adapter so it gets 0 for current position on current track
						if (updateAdapter)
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
				// Deletes the item's cached copy through the bound service, or by starting the
				// cache service with a DELETE intent; the DELETED broadcast later shows a toast.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(selectedItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										selectedItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								// Sends the item's listening text as plain text through the system
								// share chooser; the app-name fallback applies only when that text
								// is empty.
								String itemText = buildNowPlayingText(selectedItem);
								if (itemText.length() == 0)
								{
									String appName = AppUtils.getAppName(this, sourceIndex);
									itemText = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, itemText);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				default:
					// Unknown groups go to the base class instead of being reported as handled.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	//
	// This callback is called once, when the activity is first started
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast39577_activity_title);

		// recyclerView has to be set before any call to setupList or a connection callback, since
		// those read its adapter without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Set the fixed size property on the recycler view so that internal optimizations can be made
		recyclerView.setHasFixedSize(true);

		// Create the layout manager that will be used to arrange items inside the recycler view
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		////////////////////////////
		// Restore the state
		////////////////////////////

		// Defaults
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// These bundle keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent mainIntent = this.getIntent();
		if (mainIntent != null)
		{
			// An "AutoPlayTrack" extra asks for a track to start once list and service are both
			// ready.
			autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
			boolean loadTrack = mainIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// A load or expand still running in the manager means its broadcast will deliver the
		// playlist, so none is built here.
		boolean initialized = Podcast39577_PlaylistManager.isLoadingOrExpanding(this);
		if (!initialized)
		{
			// Set this variable so we know to let the user know they can refresh the list
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39577_track_types,
					R.array.Podcast39577_track_files);

			// If we have a playlist to expand then do so
			if (playlistExpandable)
			{
				// Set to true so we display a progress bar on the refresh icon in the options menu
				needsRefresh = true;

				// Load the playlist asynchronously -- it is expanded if it could not be loaded
				long maxAge = 0;
				// The one-day limit applies only to a fresh screen; while a track info dialog is
				// being restored, maxAge stays 0.
				if (!showingTrackInfo && !gettingTrackInfo)
				{
					// One day
					maxAge = 86400000;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// This runs on the UI thread
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast39577/podcast_playlist_407387_214224_39577";
				// A playlist that cannot be expanded is built directly from the resource arrays on
				// the main thread and shown at once.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast39577_track_files,
						R.array.Podcast39577_track_titles, R.array.Podcast39577_track_descriptions,
						R.array.Podcast39577_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577_Episode";
				playlist = loaded.build();

				setupList();
			}
		}
		else
		{
			// A restored instance keeps its saved expandable and refresh flags; only a fresh
			// launch recomputes them here.
			if (savedInstanceState == null)
			{
				// Set this variable so we know to let the user know they can refresh the list
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39577_track_types,
						R.array.Podcast39577_track_files);

				needsRefresh = playlistExpandable;
			}
			if (Podcast39577_PlaylistManager.isExpanding(this))
			{
				// Show the refresh progress while the playlist is being expanded
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case lastRotation stays -1.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	//
	// Creates the track info dialog (2) and the "getting track info" progress dialog (3)
	//
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The Activity dialog framework builds dialog 2 once and reuses it; its content is
			// refreshed in onPrepareDialog on every show, and OK or cancel clears
			// showingTrackInfo.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);

				dialog = infoDialog
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			// Cancelling the progress dialog interrupts the running task and removes the dialog so
			// it is rebuilt next time.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Podcast39577.this.removeDialog(3);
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

	//
	// This callback is called the first time the options menu needs to be built
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu from an XML resource
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is pinned to the action bar with its share icon, or removed when
		// showShareAction is false.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Always show the share action in the action bar
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed; a spinner requested
		// before the menu existed is started now.
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes building the menu from the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	//
	// This callback is called just once during the lifetime of an activity as it is about to be destroyed
	//
	@Override
	public void onDestroy()
	{
		// The info task is cancelled with interruption and the pending item dropped before the
		// base class tears the activity down.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	// Called when a menu item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Goes to the episode screen only when the player holds this list and it has a
				// current index; otherwise a toast says there is no current track, and the item is
				// still reported as handled.
				if (playlist != null && audioService != null)
				{
					boolean playingOurList = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (playingOurList && index != -1)
					{
						Intent intent = new Intent(this, Podcast39577_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast39577_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
					}
					else
					{
						handled = false;
					}
				}
				else
				{
					handled = false;
				}
				if (!handled)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}
			}
			break;
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so restoreScrollPosition can return to it
				// when the refreshed list arrives.
				saveScrollPosition();
				expandPlaylist();

				// Log the refresh event
				Analytics.logEvent("Podcast", "Refresh", "Podcast39577");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.share:
			{
				String itemText = "";
				// With an active player, share text is the player's now-playing text (unless it is
				// the no_track placeholder) followed by the current item's uri; otherwise the
				// playlist's current item is used, and the app name is the last fallback.
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						itemText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (itemText.length() > 0)
						{
							itemText = itemText + " ";
						}
						itemText = itemText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					itemText = buildNowPlayingText(currentItem);
				}
				else
				{
					itemText = "";
				}
				if (itemText.length() == 0)
				{
					String appName = AppUtils.getAppName(this, sourceIndex);
					itemText = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		// Items not handled here go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	//
	// This callback is called as part of the activity lifecycle when an activity is going into the background, but
	// has not (yet) been killed.  Use it to commit unsaved changes.
	//
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on pause keeps the list position and playback state even if the process is killed
		// while in the background.
		saveScrollPosition();
		resumeFromRetain = false;
	}

	//
	// Fills in the track info dialog (2) or starts loading the track info for the progress dialog (3)
	//
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section (artist, album, year, stream stats, description) shows its heading,
			// rule and text only when the text is non-empty, and hides all three otherwise; an
			// empty title shows the track_has_no_title string instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView control = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (control != null)
				{
					String theTitle;
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
					{
						theTitle = getString(R.string.track_has_no_title);
					}
					else
					{
						theTitle = trackInfoTitle;
					}
					control.setText(theTitle);
				}

				View subheading = trackInfoView.findViewById(R.id.artist_heading);
				View subheadingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.VISIBLE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.GONE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				subheading = trackInfoView.findViewById(R.id.album_heading);
				subheadingLine = trackInfoView.findViewById(R.id.album_line);
				content = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.VISIBLE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.GONE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				subheading = trackInfoView.findViewById(R.id.year_heading);
				subheadingLine = trackInfoView.findViewById(R.id.year_line);
				content = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.VISIBLE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.GONE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				subheading = trackInfoView.findViewById(R.id.shoutcast_heading);
				subheadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.VISIBLE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.GONE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				subheading = trackInfoView.findViewById(R.id.description_heading);
				subheadingLine = trackInfoView.findViewById(R.id.description_line);
				content = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.VISIBLE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);

						// Scroll back to where the user left off once the text has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// scrollTo is posted so it runs after the new text has been measured.
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (subheading != null)
					{
						subheading.setVisibility(View.GONE);
					}
					if (subheadingLine != null)
					{
						subheadingLine.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Chooses an info source: live streams use ShoutcastInfoTask unless the uri matches
			// lastBadHtml (then empty info), assets use AssetInfoTask on an asset file descriptor,
			// and everything else uses RemoteInfoTask. Every task reports through showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						TrackInfo2 tinfo = TrackInfo2.empty();
						showTrackInfo(item, tinfo);
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info)
						{
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							String basePath = item.uri;
							// Asset paths are relative to the playlist folder; for example folder
							// "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a null or
							// empty folder leaves the uri as it is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								basePath = folder + "/" + basePath;
							}
							task.execute(getAssets().openFd(basePath));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog falls back to the item's
							// own title and description, posted so the swap happens outside this
							// prepare call.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(
										new Runnable()
										{
											public final void run()
											{
												removeDialog(3);
												trackInfoTitle = item.title;
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										}
								);
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, for example after the task finished, the progress dialog
				// is removed on the next main loop pass.
				if (handler != null)
				{
					handler.post(
							new Runnable()
							{
								public final void run()
								{
									removeDialog(3);
								}
							});
				}
			}
		}
	}

	//
	// This callback is called when the options menu is about to be displayed, so give the activity a chance to
	// show/hide options based on the state of the activity
	//
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only show the current track item while our playlist has a current track in the player
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean enabled;
			if (playlist == null || audioService == null)
			{
				enabled = false;
			}
			else
			{
				// Visibility here uses the same test that onOptionsItemSelected uses before
				// opening the current track.
				boolean playingOurList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playingOurList && index != -1)
				{
					enabled = true;
				}
				else
				{
					enabled = false;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	//
	// The onRequestPermissionsResult callback is called in response to a call to requestPermissions allowing you to
	// perform operations based on the user response and your requestCode.
	//
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the permission types from requestStoragePermission; 3 maps to sound
		// type 4, the alarm. An empty result array means the request was cancelled and nothing is
		// set.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every result, granted or not, including codes passed to
		// the base class.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning to an expandable list re-runs expansion if the last status was EXPANDED, or
		// reloads the saved file with a one-day limit (86,400,000 ms) if it was SAVED; any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();

			// If we have a playlist to expand then attempt to reload the playlist
			PlaylistStatus status = Podcast39577_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Its expanded
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Its saved but not expanded
				long maxAge = 1 * 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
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
		// Marks that the coming recreation is a configuration change; onPause resets the flag.
		this.resumeFromRetain = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		AudioItem pending = pendingItem;
		if (pending != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pending);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// value is not written.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-reads the play mode on every start so preference changes take effect after returning
		// from the preferences screen.
		playerType = PodcastPreferences.getPlayMode(this);

		// Start playback service if it has not already started
		if (!serviceBound && !serviceBinding)
		{
			// Immediately set this to true so we cannot bind twice
			serviceBinding = true;

			// The audio service is only bound here, not started; playTrack and the button handlers
			// start it when playback is requested.
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the cache service if it has not already started
		if (!cacheBound && !cacheConnecting)
		{
			// Immediately set this to true so we cannot bind twice
			cacheConnecting = true;

			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39577_cache.dat");
		}

		// Start listening for broadcast messages
		if (cacheReceiver == null)
		{
			IntentFilter updateFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, updateFilter);
			}
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter updateFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, updateFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter updateFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			updateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, updateFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter updateFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_LOADED");
			updateFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			updateFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			updateFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			updateFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, updateFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Make sure the playlist is saved between sessions
		if (playlistExpandable && !Podcast39577_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from service
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter's cache is dropped before the cache service is released so rows stop reading
		// from it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot) null);
		}

		// Asks for the cache to be saved before unbinding, while the service reference may still
		// be set.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCacheService = null;
		}

		// Stop listening for broadcast messages
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		// This receiver's onReceive method is called on the application's main thread
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the shown one, a load
	 * miss triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// The player gets the new list only if it is bound and either holds no list or
				// holds this same list; a player busy with another list keeps it.
				boolean usePlayerPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					usePlayerPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast39577_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// An adopted list always starts with repeat OFF and the activity's shuffle
					// mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlayerPlaylist(playlist);

					// Prepare the list
					setupList();

					// Unlike PLAYLIST_EXPANDED, a loaded list is saved again here; the expand
					// intent already asked the manager to save after expanding.
					savePlaylist();

					if (usePlayerPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean usePlayerPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					usePlayerPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast39577_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlayerPlaylist(playlist);

					// Prepare the list
					setupList();

					if (usePlayerPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshing();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String playlistStatus = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// The status travels as an enum name; an unknown name makes valueOf throw
					// IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}

		//
		// Points the new playlist at the item the player is on and hands it to the player
		//
		private void syncPlayerPlaylist(Playlist newPlaylist)
		{
			if (audioService == null || newPlaylist == null)
			{
				return;
			}

			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				// Both callers assign the new list to the field just before calling, so this
				// compares the player's list with the incoming one.
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Get the index of the item that is playing (or was paused) in the old playlist
					int index = oldPlaylist.getCurrentIndex();
					// The old list's current index is trusted only while the new list's item there
					// still matches what the player is on. Otherwise the player's item is looked up
					// in the new list, first by item and then by uri, and -1 means no match.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Look the player's current item up in the new playlist, first by item, then by uri
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player's state is copied so the context menu, which reads playbackState from
				// the playlist, matches the player.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reacts to cache service broadcasts: status changes and cache loads redraw the rows, a load
	 * also starts a new sync, deletions of this list's items show a toast, and errors with text
	 * show it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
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
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOfUri(uri);
						if (index != -1)
						{
							Toast.makeText(Podcast39577.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null)
				{
					// Only loads of the two files this activity selected and merged trigger a
					// sync.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast39577_cache.dat"))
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
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorText != null && errorText.length() > 0)
				{
					Toast.makeText(Podcast39577.this, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the player holds this list; state changes redraw the
	 * rows, position reports move the seek bar and label, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// This receiver's onReceive method is called on the application's main thread
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				// The player is not playing our playlist, so ignore its broadcasts
			}
			else
			{
				// Our playlist is the one in the player
				if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
					int playerTypeOrdinal = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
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
						int position = intent.getIntExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							String timeText = TimeFormatter.format(position);
							currentTimeView.setText(timeText);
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
					String errorText = intent.getStringExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorText != null)
					{
						setStatusText(errorText);
					}
				}
			}
		}
	}

	//
	// Brings the cache entries of the playlist's items in line with the files on storage and the player's state
	//
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] someObjects)
		{
			// A local copy keeps one reference for the whole pass even if onStop nulls the field
			// meanwhile.
			AudioCacheService audioCacheService = Podcast39577.this.audioCacheService;
			boolean hadEffect = false;

			if (playlist != null && audioCacheService != null)
			{
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean networkAvailable = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean usePlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current;
					if (usePlayerPlaylist)
					{
						current = audioService.getCurrentItem();
					}
					else
					{
						// The placeholder is only compared through isSameAs; isCurrent matters
						// only when usePlayerPlaylist is also true.
						current = AudioItem.empty();
					}

					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Cancellation is checked once per item, so onStop's cancel ends the loop
						// at the next item.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available)
								{
									// Is the downloaded file really there?
									boolean exists = false;
									// A file counts as present only when storage is available and
									// the entry has a non-empty file name; for example, with
									// storage unmounted every available entry is marked
									// unavailable.
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										File targetFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
										if (targetFile.exists())
										{
											exists = true;
										}
									}
									if (!exists)
									{
										audioCacheService.setAvailable(uri, false);
										hadEffect = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Is the downloaded file really there?
									boolean exists = false;
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										File targetFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
										if (targetFile.exists())
										{
											exists = true;
										}
									}
									if (exists)
									{
										audioCacheService.setAvailable(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									hadEffect = true;
								}

								CacheItem.CacheStatus finalStatus = cacheItem.status;
								// Queued downloads resume only when StorageUtils allows downloads,
								// and only for remote items that are not live streams.
								if (networkAvailable && finalStatus == CacheItem.CacheStatus.QUEUED)
								{
									// Resume queued downloads
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.startDownload(item.uri, false);
									}
								}
								else if (finalStatus == CacheItem.CacheStatus.PLAYING
										|| finalStatus == CacheItem.CacheStatus.STREAMING)
								{
									// Items that are not the player's current item are no longer playing
									if (!usePlayerPlaylist || !isCurrent)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										hadEffect = true;
									}
								}
							}

							// Mirror the player state on the current item
							if (usePlayerPlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									hadEffect = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									hadEffect = true;
								}
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available)
								{
									// Is the downloaded file really there?
									boolean exists = false;
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										File targetFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
										if (targetFile.exists())
										{
											exists = true;
										}
									}
									if (!exists)
									{
										audioCacheService.setAvailable(uri, false);
										hadEffect = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Is the downloaded file really there?
									boolean exists = false;
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										File targetFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
										if (targetFile.exists())
										{
											exists = true;
										}
									}
									if (exists)
									{
										audioCacheService.setAvailable(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									hadEffect = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
			}

			return hadEffect;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object aBoolean)
		{
			// The background result is cast back to Boolean, and rows are redrawn only when the
			// pass changed something and was not cancelled.
			boolean hadEffect = (Boolean) aBoolean;

			if (!isCancelled() && hadEffect)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
