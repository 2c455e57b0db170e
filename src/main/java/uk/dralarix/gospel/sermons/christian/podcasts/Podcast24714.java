/*
 * Shows one podcast's episode list and ties it to background playback, download caching and
 * playlist storage. The activity keeps its own Playlist, binds AudioService and AudioCacheService
 * in onStart and releases both in onStop. It starts Podcast24714_PlaylistManager with LOAD, EXPAND
 * and SAVE intents, passing the playlist object itself through that class's static
 * current-playlist slot. Answers arrive as local broadcasts to inner receivers, which swap in the
 * new playlist, refresh the adapter and keep the service's playlist in step. A background
 * CacheSyncTask reconciles cache entries with files on storage and with playback state, while
 * context-menu actions drive downloads, playback, sound setting and a track-information dialog.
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
 * refreshAdapter passes this activity into PlaylistAdapter's constructor in its listener slots, so
 * the adapter's callbacks land in the interface methods implemented further down.
 */
public class Podcast24714 extends AndromoActivity implements
	View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static, so the flag is shared by every instance; onCreateItemContextMenu offers the two
	 * download entries only while it is true.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static gate consulted by shouldShowAds; because it is static, its state is shared by all
	 * instances of this activity.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Collapsing the action view ends the refresh indicator. Clearing startProgress keeps
	 * onCreateOptionsMenu from starting it again when the menu is next inflated. Called when
	 * expansion finishes or fails, and from onStop.
	 */
	private void stopRefreshAnimation()
	{
		final MenuItem refreshMenuItem = this.refreshMenuItem;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		this.startProgress = false;
	}

	/**
	 * Shows the refresh indicator by expanding the refresh item's action view. If the options menu
	 * has not been built yet, the request is parked in startProgress. onCreateOptionsMenu checks
	 * that flag after it stores refreshMenuItem, so its call here takes the first branch and
	 * clears the flag.
	 */
	private void startRefreshAnimation()
	{
		boolean startWhenReady;

		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		}
		else
		{
			// The menu is not inflated yet -- start the animation once it is
			startWhenReady = true;
		}

		this.startProgress = startWhenReady;
	}

	/**
	 * The SAVE request carries only the file name, so the playlist itself is published through the
	 * manager's static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.action.SAVE", null, this, Podcast24714_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24714_playlist.json");
		Podcast24714_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Used by the download-and-play menu action to hand the cache service a ready-made play
	 * command. With flags 0, PendingIntent.getService returns an existing token when an equal
	 * intent with the same request code is already registered, and extras are ignored in that
	 * comparison. Callers therefore pass a fresh RequestCodes.next() value so each track keeps its
	 * own extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String resultText, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, resultText), 0);
	}

	/**
	 * Builds the PLAY command for AudioService: the track index, the fixed player type 2, the
	 * playlist id when a playlist is given, the manager's action prefix, an optional title, and a
	 * PendingIntent that reloads this podcast's playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String resultText)
	{
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		// A null playlist is allowed; the intent then simply carries no PLAYLIST_ID extra.
		if (playlist != null)
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24714_PlaylistManager.getActionPrefix());

		// Null and empty titles are both left out rather than sent as an empty TITLE extra.
		if (resultText != null && resultText.isEmpty() == false)
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", resultText);
		}

		// Add an intent that the service can call later to load the playlist
		Intent serviceIntent = Podcast24714_PlaylistManager.createLoadIntent(context, "Podcast24714_playlist.json");

		// A new request code on each call keeps this load PendingIntent from being merged with one
		// created earlier for the same load intent.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), serviceIntent, 0);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Passed to AppUtils.getAppName when building fallback share text; this class never changes it
	 * from -1.
	 */
	int stationId = -1;

	/**
	 * Together these remember which sound request (one of the GROUP_ID_SET_* codes) and which
	 * track index are waiting on a permission step; -1 in either means nothing is pending. Every
	 * grant, refusal, cancel and completion path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Reused by setRepeatMode so quick repeated taps replace the visible text instead of queueing
	 * a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * Context-menu group ids; the item id of each menu entry carries the track index. The three
	 * SET_* values are also the request codes passed to requestPermissions, which is how
	 * onRequestPermissionsResult knows which sound type to set.
	 */
	private final static int GROUP_ID_SET_RINGTONE = 1;
	private final static int GROUP_ID_SET_NOTIFICATION = 2;
	private final static int GROUP_ID_SET_ALARM = 3;
	private final static int GROUP_ID_CONTEXT_AUDIO_SHARE = 4;
	private final static int GROUP_ID_DOWNLOAD = 11;
	private final static int GROUP_ID_DOWNLOAD_ONLY = 12;
	private final static int GROUP_ID_DOWNLOAD_CANCEL = 13;
	private final static int GROUP_ID_STREAM = 14;
	private final static int GROUP_ID_PLAY = 15;
	private final static int GROUP_ID_PAUSE = 16;
	private final static int GROUP_ID_STOP = 17;
	private final static int GROUP_ID_REWIND = 18;
	private final static int GROUP_ID_DELETE = 19;

	/**
	 * Selecting this group stores the track in pendingItem and shows dialog 3, whose preparation
	 * starts the information lookup.
	 */
	private final static int GROUP_ID_CONTEXT_TRACK_INFO = 6;

	private int sentinelA = -536870913;
	private int sentinelB = -536870913;

	/**
	 * These gate the three set-as-sound actions in onContextItemSelected; while one is false,
	 * choosing that action is consumed and does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Controls both the share entry added to each context menu and the handling of that entry.
	 */
	private boolean shareEnabled = true;
	/**
	 * When true the share action is pinned to the action bar; when false it is removed from the
	 * menu.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Current phase of the blink cycle driven by blinkTask.
	 */
	private boolean timeHidden = false;

	/**
	 * Created when the activity object is constructed on the main thread, so runnables posted from
	 * lookup callbacks run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Obtained in onCreate; each receiver registered on it in onStart is unregistered in onStop.
	 */
	private LocalBroadcastManager localBroadcasts;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a bind
	 * already requested. onStart binds only when both are false and playTrackAt binds only when
	 * not bound, which avoids stacking connections; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Receives the AudioService binding requested in onStart or playTrackAt.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder is cast to ServiceBinder and its serviceRef yields the service object;
			// that result can be null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			// The two playlists are reconciled here. A service with no playlist, or an empty one,
			// takes ours. A service on the same playlist keeps running, and its copy, which holds
			// its current index and state, replaces ours. A service on some other playlist is left
			// alone.
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// Tell the service to use this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					else if (playlist.isSamePlaylist(servicePlaylist) == true)
					{
						// The data in the playlist has changed but it's still the right list
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Runs once the service is known, so the sync pass can mark the current track
					// as playing, streaming or paused.
					startCacheSync();

					// An explicit AutoPlayTrack index from the launching intent wins over a
					// pending autoplay of track 0. Both are cleared after use so refreshAdapter
					// does not start the same track again; if the playlist was not loaded yet at
					// this point, refreshAdapter performs the autoplay instead.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);

						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending == true)
					{
						playTrackAt(0);

						autoPlayPending = false;
					}

				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Null until the first connection and again after onDestroy; callers check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set when onStart starts and binds the cache service and cleared in onStop, so a second
	 * onStart does not bind again while the first connection is still pending.
	 */
	private boolean audioCacheStarted;

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the AudioCacheService binding made in onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;

			// The shared cache file is selected first, then this podcast's own cache file is
			// loaded and merged into it. AudioCacheServiceReceiver starts a new sync pass when a
			// LOADED broadcast names either file.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24714_cache.dat");

			// If the service is already playing this playlist, it is marked active again now that
			// the cache is reachable.
			if (audioService != null)
			{
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true)
				{
					audioService.setActive(true);
				}
			}

			// The adapter may not exist yet while the playlist is still loading; refreshAdapter
			// passes the cache when it creates the adapter later.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// The adapter is given a null cache so its rows stop querying a service that has gone
			// away; the audioCacheService field itself is cleared only in onStop.
			audioCacheBound = false;
			cacheSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}

	};

	// Toggles the visibility of the current time text
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{

		@Override
		public final void run()
		{
			if (Podcast24714.this.timeCurrentView != null)
			{
				// Alternates between VISIBLE and INVISIBLE. INVISIBLE rather than GONE keeps the
				// text's space in the layout, so neighbouring views do not jump on every tick.
				if (Podcast24714.this.timeHidden)
				{
					Podcast24714.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					Podcast24714.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}

				Podcast24714.this.timeHidden = !Podcast24714.this.timeHidden;
			}
		}

	});

	/**
	 * Polls the service for the playback position and mirrors it on the seek bar and in the time
	 * text.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{

		@Override
		public final void run()
		{
			if (Podcast24714.this.audioService != null && Podcast24714.this.seekBar != null)
			{
				int position = Podcast24714.this.audioService.getPosition();

				// A position of -1 means the service has no position; the bar receives -1 as well
				// and the time text reads 0:00.
				if (position != -1)
				{
					Podcast24714.this.seekBar.setProgress(position);
					setTimeText(formatPosition(position));
				}
				else
				{
					Podcast24714.this.seekBar.setProgress(position);
					setTimeText("0:00");
				}

				// Keep updating while the audio is playing
				if (Podcast24714.this.audioService.isPlaying())
				{
					// Reposting happens only while playing, so the loop ends by itself on pause or
					// stop. It also ends once onStop nulls seekBar, because the outer check then
					// fails.
					Podcast24714.this.seekBar.postDelayed(Podcast24714.this.seekBarUpdater, 1000L);
				}
			}
		}

	};

	/**
	 * A null receiver field doubles as "not registered": onStart registers only null ones, and
	 * onStop unregisters them and sets them back to null.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Holds only the most recently started sync task, which is the one onStop cancels.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The activity's copy of the episode list. It can be replaced by the service's copy on connect
	 * or by the manager's result in PlaylistManagerReceiver, so do not keep references to an old
	 * instance.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSource;
	private SeekBar seekBar;
	/**
	 * Both views are looked up lazily and cleared in onStop (titleView also in playTrackAt), so
	 * the next update searches the layout again.
	 */
	private TextView timeCurrentView;
	private TextView titleView;

	/**
	 * Keys shared by onSaveInstanceState and onCreate. The key strings are what gets stored, so
	 * changing one loses that value for any state saved under the old key.
	 */
	private final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private final static String BUNDLE_LAST_BAD_HTML_FILE = "LastBad7Html";
	private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private final static String BUNDLE_STATUS_TEXT = "StatusText";

	private final static String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * True when the episode list is built by the playlist manager and kept in a file, rather than
	 * built directly from resources. It decides whether onStop saves, whether onRestart reloads or
	 * re-expands, and whether the refresh action exists.
	 */
	private boolean playlistExpandable;

	/**
	 * Also used to save and restore the list's scroll position through the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available; it
	 * is cleared once acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Last non-negative index reported through onPositionChanged.
	 */
	private int currentIndex;
	/**
	 * Track index from the AutoPlayTrack extra, or -1. Whichever of onServiceConnected and
	 * refreshAdapter first has both a playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Content view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * offset.
	 */
	private View trackInfoView;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed;
	 * startRefreshAnimation uses that null to defer the indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh indicator was requested before the menu existed. It is saved across
	 * recreation so a rebuilt activity resumes the indicator.
	 */
	private boolean startProgress;
	/**
	 * Whether the menu keeps the refresh action; it is set for file-backed playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Display rotation captured in onCreate, or -1 when no display was found.
	 */
	private int rotation = -1;


	/**
	 * Track information shown by dialog 2. setTrackInfo fills these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog copies them into the view.
	 * trackInfoScrollY is the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose information is being fetched, or null. It is saved as a Parcelable so that a
	 * recreated activity shows the progress dialog again and restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL of the last stream whose lookup reported an error. volatile makes a write from the
	 * download error callback visible to later reads on the UI thread, whichever thread that
	 * callback runs on.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text given to showStatusText, kept so it survives recreation even if the view was not
	 * found.
	 */
	private String currentStatusText;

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
		return getString(R.string.Podcast24714_activity_title);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	/**
	 * Whether ads are shown is decided by the shared static adGate.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs the base loading first and then fills this layout's banner slot; onCreate also loads
	 * the banner directly.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static String formatPosition(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the share text for one episode. A non-empty title is followed by a bracketed list of
	 * whichever of artist, album and date are present, then a space and the URI; with no title,
	 * only the URI is used. For example, title T, artist A, album B and no date give "T (A, B)"
	 * followed by the URI. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String releaseDate = item.date;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasDate = (releaseDate != null && releaseDate.length() > 0);

				if (hasArtist || hasAlbum || hasDate)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum)
						{
							details += ", " + album;
						}

						if (hasDate)
						{
							// The stored date string is parsed and shown as a localized date with
							// an abbreviated month.
							Date date = DateParser.parse(releaseDate);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasAlbum)
					{
						details += album;

						if (hasDate)
						{
							Date date = DateParser.parse(releaseDate);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasDate)
					{
						Date date = DateParser.parse(releaseDate);
						details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}

					// The bracket is closed only when at least one detail was added; otherwise the
					// bare title is kept.
					title = details + ")";
				}

				description = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Untitled items fall back to the URI alone; an item with neither gives an empty
				// description.
				description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the manager to read the saved playlist file, passing a maximum age. onCreate passes 24L
	 * * 60L * 60000L = 86,400,000 ms, that is 24 hours, or 0 when track information is being
	 * restored. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes PlaylistManagerReceiver expand instead.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.action.LOAD", null, this, Podcast24714_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24714_playlist.json");
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Rebuilds the playlist from the track resource arrays inside the manager service.
	 */
	private void expandPlaylist()
	{
		final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24714_PlaylistManager.class);

		// An empty playlist carrying the path, source, shuffle mode, repeat mode and item class is
		// published first through setCurrentPlaylist; the intent itself carries only resource ids
		// and the file name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24714/podcast_playlist_407387_214224_24714";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714_Episode";
		Podcast24714_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24714_track_files);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24714_track_titles);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24714_track_descriptions);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24714_track_types);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24714_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the result, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist itself.
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The indicator stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the list adapter for the current playlist, restores the saved scroll
	 * position, and then performs any pending autoplay.
	 */
	private void refreshAdapter()
	{
		// Does nothing before onCreate has found the list view.
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			// On the first call the adapter is created with this activity, the current playlist,
			// the cache service (which may still be null) and this podcast's row layout.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast24714));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);

				// A null cache is not pushed here; detaching the cache is done by the cache
				// connection and by onStop.
				if (this.audioCacheService != null)
				{
					adapter.setCache(this.audioCacheService);
				}
			}
		}

		restoreListPosition();

		if (this.playlist != null && this.audioService != null)
		{
			// Autoplay waits until both the playlist and the service exist. The test reads as
			// "stopped, or paused on a different playlist", because && binds tighter than ||. A
			// track that is already playing, or one paused on this same playlist, is not
			// interrupted. The request is consumed even when it is skipped.
			if (this.autoPlayTrack >= 0)
			{
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				// With no explicit track and no pending autoplay, there is nothing left to do.
				if (!this.autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the first-visible index that savePlaybackState stored in this activity's private
	 * preferences, defaulting to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the list position and, when a playlist exists, its playback state name and current
	 * track index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
	 * as with an empty list, so that case is stored as 0. commit writes synchronously before
	 * returning.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same playlist as this
	 * activity's. The transport buttons and AudioServiceReceiver use it to decide whether the
	 * service's state concerns this screen.
	 */
	private boolean isPlayingPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Before API level M, writing system settings needs no runtime grant, so the check passes
	 * there.
	 */
	private boolean canWriteSystemSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true when no TelephonyManager is available, or when the phone type is anything other
	 * than PHONE_TYPE_NONE. setAsSound refuses ringtones only when this returns false.
	 */
	private boolean isNotGsmPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sounds are set only while external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The text is remembered before the view lookup, so it is saved across recreation even when
	 * the track_title view cannot be found.
	 */
	private void showStatusText(String statusText)
	{
		this.currentStatusText = statusText;

		if (this.titleView == null)
		{
			this.titleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.titleView != null)
		{
			this.titleView.setText(statusText);
		}
	}

	private void setTimeText(String timeText)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(timeText);
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty, and the file the service
	 * maps that path to exists on storage. CacheSyncTask calls this from its worker thread.
	 */
	private boolean isCachedLocally(String path)
	{
		AudioCacheService service = this.audioCacheService;
		return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
	}

	/**
	 * OK and Cancel share clickListener, so that listener must branch on which button was pressed;
	 * back presses and outside touches go to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First permission step for setting a sound: WRITE_EXTERNAL_STORAGE. When it is already
	 * granted, the sound is set at once and the pending pair is cleared. Otherwise the request is
	 * recorded and either explained in a dialog first or requested directly. The answer arrives in
	 * onRequestPermissionsResult under the same request code, so requestCode must be one of the
	 * GROUP_ID_SET_* values.
	 */
	private void requestRingtonePermission(int requestCode, int itemId)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{

							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									// Uses the stored code rather than the argument, since the
									// dialog outlives this call.
									ActivityCompat.requestPermissions(Podcast24714.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast24714.this.pendingRequestCode);
								}
								else
								{
									Podcast24714.this.pendingRequestCode = -1;
									Podcast24714.this.pendingItemId = -1;
								}
							}

						},
						new DialogInterface.OnCancelListener()
						{

							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Podcast24714.this.pendingRequestCode = -1;
								Podcast24714.this.pendingItemId = -1;
							}

						});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Any other code sets nothing here, though the pending pair is still cleared.
		switch (requestCode)
		{
			case GROUP_ID_SET_RINGTONE:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case GROUP_ID_SET_NOTIFICATION:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case GROUP_ID_SET_ALARM:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	/**
	 * Permission path used when WRITE_SETTINGS is missing: the user is sent to the system settings
	 * screen for this package with request code 50. onActivityResult checks the outcome and then
	 * continues into requestRingtonePermission with the pending pair recorded here.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							Podcast24714.this.startActivityForResult(intent, 50);
						}
						else
						{
							Podcast24714.this.pendingRequestCode = -1;
							Podcast24714.this.pendingItemId = -1;
						}
					}

				},
				new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Podcast24714.this.pendingRequestCode = -1;
						Podcast24714.this.pendingItemId = -1;
					}

				});
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Any other value throws
	 * IllegalArgumentException; the callers pass only the three types handled here.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Starts playback of one track of this playlist through the service.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter. Before an adapter exists, or while the service is
		// not bound, nothing is sent, even though the playlist index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && this.audioService != null)
		{
			// The service is given this playlist first, so the TRACK_INDEX sent next refers to it.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

			if (this.audioCacheService != null)
			{
				// Resume from the position saved in the cache
				int savedPosition = this.audioCacheService.getProgress(audioItem.uri);

				// Only a stored position of 0 or more is passed as SEEK_TO; the REWIND menu action
				// stores 0, so the track then starts from the beginning.
				if (savedPosition >= 0)
				{
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedPosition);
				}
			}

			// Starting the service, not only binding it, lets playback continue after onStop
			// unbinds.
			startService(intent);
			// Cleared so the next showStatusText looks the view up again.
			this.titleView = null;

			// If no connection exists yet, the same intent is used to bind, and onServiceConnected
			// finishes the setup.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Called when a lookup delivers its result. The task bookkeeping is cleared at once. The
	 * dialog work is posted to the handler so it runs on the UI thread: progress dialog 3 is
	 * removed, the information is stored, the scroll offset is reset and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		this.currentTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			this.handler.post(
					new Runnable()
					{

						@Override
						public final void run()
						{
							Podcast24714.this.removeDialog(3);
							setTrackInfo(item, info);
							Podcast24714.this.trackInfoScrollY = 0;
							Podcast24714.this.showingTrackInfo = true;
							Podcast24714.this.showDialog(2);
							isNewHtml(item.uri);
						}

					}
			);
		}
	}

	/**
	 * Turns a lookup result into the fields that dialog 2 displays.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcastText;

		// Results are compared by reference with TrackInfo2.empty(). Anything else counts as real
		// information and adds a block of listener statistics built from resource strings.
		if (info != null && info != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// A non-empty song title is appended after a blank line, so the dialog shows the
			// episode title first and the song title below it.
			this.trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

			shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			this.trackTitle = item.title;
			shoutcastText = "";
		}

		this.trackShoutcast = shoutcastText;
		// Artist, album and year are always blanked, so onPrepareDialog hides those three
		// sections.
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	/**
	 * Makes the service adopt a newly loaded playlist without losing its place. When the service
	 * has no playlist, the new one is handed over as it is.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service's playlist no longer matches this.playlist, the new list is
				// used only if it is the same playlist as the service's; any other list returns
				// here and the service keeps its own. In PlaylistManagerReceiver, this.playlist
				// has already been set to newPlaylist when this runs.
				if (!servicePlaylist.matches((Object) this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the track that the service is playing in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();

					// Worked case: the service is at index 3 on episode X, but X is now at index 5
					// in the new list. getItem(3) is not X, so indexOf finds 5, with a URI match
					// as fallback when the item itself is not found, and 5 becomes the current
					// index. A result that isValidIndex rejects leaves the index unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();

						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The service's playback state is copied so the context menu and the rows reflect
				// it.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Sets up the list, restores state from the bundle, and then starts loading the playlist or
	 * builds it on the spot.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcasts = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24714_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells RecyclerView that its own size does not depend on the adapter's contents, so item
		// changes need not re-measure the list view itself.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);

		this.recyclerView.setLayoutManager(this.layoutManager);

		boolean showTrackInfo = false;

		// Restore the state saved before the activity was recreated
		if (savedInstanceState != null)
		{
			// Check if the track information dialog was being shown
			showTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML_FILE);

			// Restore the item whose track information was being retrieved
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

			if (this.pendingItem != null)
			{
				// Retrieving track information is still pending
				showTrackInfo = true;
			}

			// Restore the information retrieved about the podcast
			this.trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			this.trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			this.trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			this.trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			this.trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			this.trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			// Restore the text displayed by the activity
			this.currentStatusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

			if (this.currentStatusText != null)
			{
				this.showStatusText(this.currentStatusText);
			}

			// Restore flags that control what happens when the menu is inflated
			this.startProgress = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);

			this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();

		if (intent != null)
		{
			// A non-negative AutoPlayTrack extra asks for that track to be played once the
			// playlist and the service are both ready.
			this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		this.autoPlayPending = false;

		// When the manager is idle, a new load is started or the list is built on the spot. When
		// it is already loading or expanding, no new request is made, and this instance relies on
		// PlaylistManagerReceiver, registered in onStart, for the result.
		if (Podcast24714_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24714_track_types, R.array.Podcast24714_track_files);

			if (this.playlistExpandable == true)
			{
				// Load the saved playlist file
				this.needRefreshAction = true;

				// 86,400,000 ms, that is 24 hours; 0 when track information has to be shown again.
				long maxAgeMillis = ((showTrackInfo == false) ? (24L * 60L * 60000L) : 0L);

				loadPlaylistFile(maxAgeMillis);
			}
			else
			{
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24714/podcast_playlist_407387_214224_24714";

				// fromResources returns an expander already filled from the four track arrays, so
				// the playlist exists before this method returns and refreshAdapter can attach it
				// at once.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast24714_track_files, R.array.Podcast24714_track_titles, R.array.Podcast24714_track_descriptions, R.array.Podcast24714_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = currentShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714_Episode";
				this.playlist = loaded.build();

				refreshAdapter();
			}
		}
		else
		{
			// With a saved bundle, these flags were restored above; only a fresh start recomputes
			// them.
			if (savedInstanceState == null)
			{
				// The saved instance state is null -- which means we have
				// to start up on a new activity instance
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24714_track_types, R.array.Podcast24714_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// A rebuild during expansion restores the refresh indicator, which waits for the menu
			// if needed.
			if (Podcast24714_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			this.rotation = display.getRotation();
		}

	}

	/**
	 * Managed dialogs: 2 is the track-information dialog and 3 is the progress dialog shown while
	 * information is fetched. Each is built once here and filled in onPrepareDialog every time it
	 * is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a recreated activity does
								// not show the dialog again.
								Podcast24714.this.showingTrackInfo = false;
							}

						}
						).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Podcast24714.this.showingTrackInfo = false;
							}

						}
						).
						create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling calls cancel(true) on the running lookup and drops the
						// pending item; removeDialog discards this instance so the next request
						// builds a fresh one.
						if (Podcast24714.this.currentTask != null)
						{
							Podcast24714.this.currentTask.cancel(true);
							Podcast24714.this.currentTask = null;
							Podcast24714.this.pendingItem = null;
							removeDialog(3);
						}
					}

				});

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the menu and prunes it: share is pinned or removed, and the refresh item is kept
	 * only for file-backed playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (this.shareMenuVisible == true)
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

		if (this.needRefreshAction == true)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// A refresh requested before the menu existed is started now that refreshMenuItem is
			// set.
			if (this.startProgress == true)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		if (this.currentTask != null)
		{
			// The running lookup is cancelled so its callback does not post dialog work for a
			// destroyed activity.
			this.currentTask.cancel(true);
			this.currentTask = null;
		}

		this.pendingItem = null;

		// Only the reference is dropped; unbinding happens in onStop.
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu; items not handled here fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.preferences:
				final Intent prefs = new Intent(this, PodcastPreferences.class);
				startActivity(prefs);
				break;

			case R.id.refresh:
				// The list position and playback state are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();

				Analytics.logEvent("Podcast", "Refresh", "Podcast24714");
				break;

			case R.id.repeat_mode_off:

				// Without a playlist, the repeat items are reported as unhandled and passed to the
				// base class.
				if (this.playlist == null)
				{
					handled = false;
				}
				else
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				break;

			case R.id.repeat_mode_single:
				if (this.playlist == null)
				{
					handled = false;
				}
				else
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;

			case R.id.repeat_mode_all:
				if (this.playlist == null)
				{
					handled = false;
				}
				else
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;

			// Shuffle is not handled here; both items go to the base class.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				handled = false;
				break;

			case R.id.goto_current_track:
				if (this.playlist == null || this.audioService == null)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Opening the episode screen requires that the service is playing this
					// playlist and that a current track exists. This is the same test
					// onPrepareOptionsMenu uses to show the item.
					final boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					final int currentTrack = this.playlist.getCurrentIndex();

					if (isPlaying == false || currentTrack == -1)
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent detailIntent = new Intent(this, Podcast24714_Episode.class);

						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", currentTrack);
						// The playlist reaches the episode screen through the manager's static
						// slot, since the intent carries only the index.
						Podcast24714_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(detailIntent);
					}
				}

				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				break;

			case R.id.share:
				String trackDescription = "";

				// With an active service, the share text is the listening_to text for the
				// service's now-playing text, unless that text equals no_track, followed by the
				// current item's URI. Without an active service, the playlist's current item is
				// described instead. If nothing was found, the app name is used.
				if (this.audioService != null && this.audioService.isActive() == true)
				{
					String serviceTitle = this.audioService.getNowPlayingText();

					if (serviceTitle != null && serviceTitle.length() > 0)
					{
						if (!serviceTitle.equals(getString(R.string.no_track)))
						{
							trackDescription = getString(R.string.listening_to, serviceTitle);
						}
					}

					final AudioItem currentItem = this.audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (trackDescription.length() > 0)
						{
							trackDescription += " ";
						}

						trackDescription += currentItem.uri;
					}
				}
				else
				{
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
						trackDescription = describeItem(this.playlist.getCurrentItem());
					}
				}

				if (trackDescription.length() == 0)
				{
					trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

				startActivity(intent);
				break;

			default:
				handled = false;

		}

		// The base class is consulted only for items this switch left unhandled.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system screen that grants the write settings permission
		if (requestCode == 50)
		{
			// If the permission is now granted and a request is pending, the flow continues with
			// the storage permission step for the recorded sound type and track; otherwise the
			// request is abandoned.
			if (canWriteSystemSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingItemId != -1)
				{
					requestRingtonePermission(this.pendingRequestCode, this.pendingItemId);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingItemId = -1;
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
	 * Saves the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		this.retainedInstance = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For dialog 2 the stored fields are
	 * copied into the view; for dialog 3 the lookup for pendingItem is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (this.showingTrackInfo == true && this.trackInfoView != null)
			{
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					String description = null;

					// An empty title shows the track_has_no_title text instead.
					if (this.trackTitle != null && this.trackTitle.length() > 0)
					{
						description = this.trackTitle;
					}
					else
					{
						description = getString(R.string.track_has_no_title);
					}

					titleText.setText(description);
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				// Each optional section has a heading, a divider line and a text. All three are
				// shown when the field is non-empty and set to GONE otherwise, so empty sections
				// take no space.
				if (this.trackArtist != null && this.trackArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackAlbum != null && this.trackAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackYear != null && this.trackYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);

				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackDescription != null && this.trackDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog's layout pass.
							// ScrollView clamps scrollTo to its content height, which is 0 before
							// layout, so an immediate call would leave the view at the top.
							scrollView.post(
									new Runnable()
									{

										@Override
										public final void run()
										{
											scrollView.scrollTo(0, Podcast24714.this.trackInfoScrollY);
										}

									}
							);
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// Live streams are looked up with Downloader, unless this URL is the last one that
				// failed; in that case empty information is shown at once. An error records the
				// URL, so the next request for it skips the download. Only the most recent failure
				// is remembered: after A fails and then B fails, A is tried again.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						this.pendingItem = item;
						Downloader.DownloadListener2 callbacks = new Downloader.DownloadListener2()
						{

							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int errorCode)
							{
								Podcast24714.this.lastBadHtml = url;
							}

						};

						Downloader downloader = new Downloader(callbacks);
						this.currentTask = downloader;
						downloader.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					this.pendingItem = item;
					TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener()
					{

						@Override
						public void onTrackInfo(TrackInfo2 info)
						{
							showTrackInfo(item, info);
						}

					};

					// Bundled assets are read through an asset file descriptor; other items are
					// looked up remotely by URI.
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
						this.currentTask = assetInfoTask;
						try
						{
							String fileName = item.uri;
							String directory = this.playlist != null ? this.playlist.folder : null;

							// The filename may be a complete path or the filename may
							// be relative to a directory listed in the playlist
							if (directory != null && "".equals(directory) == false)
							{
								// For example, folder "podcasts" and URI "ep1.mp3" open
								// "podcasts/ep1.mp3".
								fileName = directory + "/" + fileName;
							}

							assetInfoTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still ends with empty
							// information instead of a progress dialog that never closes.
							e.printStackTrace();
							this.currentTask = null;
							this.pendingItem = null;

							if (this.handler != null)
							{
								final AudioItem pending = item;

								this.handler.post(
										new Runnable()
										{

											@Override
											public void run()
											{
												Podcast24714.this.removeDialog(3);
												showTrackInfo(pending, TrackInfo2.empty());
											}

										}
								);
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
						this.currentTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else if (this.handler != null)
			{
				// No item is pending, as when the activity was restored after the lookup had
				// finished, so the stale progress dialog is removed.
				this.handler.post(
						new Runnable()
						{
							public void run()
							{
								Podcast24714.this.removeDialog(3);
							}
						}
				);
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item is visible only when the service is playing this playlist
		// and the playlist has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			boolean gotCurrentTrack = false;

			if (this.playlist != null && this.audioService != null)
			{
				boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();

				if (sameList == true && currentTrack != -1)
				{
					gotCurrentTrack = true;
				}
			}

			item.setVisible(gotCurrentTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// requestCode is the GROUP_ID_SET_* value given to requestPermissions, and the track comes
		// from pendingItemId. A refusal or an empty result sets nothing. Other codes go to the
		// base class, and the pending pair is cleared in every case.
		switch (requestCode)
		{
			case GROUP_ID_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case GROUP_ID_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case GROUP_ID_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When a stopped file-backed screen comes back, the manager's recorded status decides what
		// to refresh: EXPANDED reruns the expansion, SAVED reloads the file with a 24-hour limit,
		// and any other status leaves the list as it is.
		if (this.playlistExpandable == true)
		{
			AdLoader.reset();
			PlaylistStatus state = Podcast24714_PlaylistManager.readStatus(this);

			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(24L * 60L * 60000L);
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
		// Marks that this instance is handing state to its successor; the flag is cleared again in
		// onPause.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// If we are in the middle of retrieving track information
		// then remember the item on which it's being retrieved
		super.onSaveInstanceState(outState);
		// Only fields that onCreate restores are saved here; the list position and playback state
		// go to preferences in onPause instead.
		if (this.pendingItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.pendingItem);
		}

		outState.putString(BUNDLE_LAST_BAD_HTML_FILE, this.lastBadHtml);

		// Save flag indicating if a dialog with track information is being shown
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is absent and onCreate falls back to 0.
		if (this.showingTrackInfo == true && this.trackInfoView != null)
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, this.trackTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, this.trackYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, this.trackDescription);

		// Save flag indicating if a refresh operation is in progress
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, this.startProgress);

		// Save flag indicating whether there is an option to refresh the playlist
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);

		// Save flag indicating whether the playlist can be expanded
		outState.putBoolean(BUNDLE_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, this.currentStatusText);
	}

	@Override
	public void onStart()
	{
		// Binds the services and registers the broadcast receivers; onStop undoes each of these
		// steps.
		super.onStart();

		this.playerType = PodcastPreferences.getPlayMode(this);

		if (this.serviceBound == false && this.serviceBinding == false)
		{
			this.serviceBinding = true;

			// BIND_AUTO_CREATE creates the audio service if needed, but the service is only bound
			// here. playTrackAt and the play button start it, so playback can outlive the binding.
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioCacheBound == false && this.audioCacheStarted == false)
		{
			this.audioCacheStarted = true;

			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while the binding lasts.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (this.audioCacheBound == true && this.audioCacheService != null)
		{
			// The service is already bound so select and merge the cache again
			this.audioCacheService.selectCache("audio_cache.dat");
			this.audioCacheService.loadAndMerge("Podcast24714_cache.dat");
		}

		// Listen for changes in the cache service
		if (this.cacheReceiver == null)
		{
			// Registered on LocalBroadcastManager, so only broadcasts sent through it inside this
			// app's process are received.
			IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheReceiver = new AudioCacheServiceReceiver();

			if (this.cacheReceiver != null)
			{
				localBroadcasts.registerReceiver(this.cacheReceiver, receiverFilter);
			}
		}

		// Listen for changes in the audio service
		if (this.audioReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();

			if (this.audioReceiver != null)
			{
				localBroadcasts.registerReceiver(this.audioReceiver, receiverFilter);
			}
		}

		// Listen for results of the ringtone service
		if (this.ringtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null)
			{
				localBroadcasts.registerReceiver(this.ringtoneReceiver, receiverFilter);
			}
		}

		// Receives the outcome of LOAD, EXPAND and SAVE requests made to the playlist manager.
		if (this.playlistReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null)
			{
				localBroadcasts.registerReceiver(this.playlistReceiver, receiverFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while a load or expansion is running, so the write does not overlap a
		// pending result.
		if (this.playlistExpandable == true && Podcast24714_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// No playlist operation in progress
			savePlaylist();
		}


		// Stop scanning for changes
		if (this.cacheSyncTask != null)
		{
			// Cancellation lets the loop in doInBackground stop early and keeps onPostExecute from
			// touching the adapter.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound)
		{
			// Unbinding leaves a started audio service running.
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// Detach the cache from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot) null);
		}

		// Save the current state of the cache and then release it
		AudioCacheService.requestSaveCache(this, this.audioCacheService);

		// The cache is released only after the save request above, which needs the still-set
		// audioCacheService reference. Resetting the flags lets the next onStart start and bind
		// the service again.
		if (this.audioCacheBound == true)
		{
			unbindService(cacheConnection);
			this.audioCacheBound = false;
			this.audioCacheStarted = false;
			this.audioCacheService = null;
		}

		if (this.cacheReceiver != null)
		{
			localBroadcasts.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if (this.audioReceiver != null)
		{
			localBroadcasts.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			localBroadcasts.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			localBroadcasts.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again after the next start.
		this.titleView = null;
		this.seekBar = null;

		// Also clears startProgress, so a rebuilt menu does not resume the indicator.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View view)
	{
		// Handles the transport controls of the player bar.
		if (view != null)
		{
			final int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					// Play hands this playlist to the service and plays its current index, or
					// index 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					startService(intent);

					Analytics.logEvent("Podcast", "Play", "Podcast24714");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing this playlist, previous and next go to the service.
				// Otherwise only the playlist's cursor moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode; without a playlist, the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
	 * Supplies the shuffle mode applied to each playlist this activity builds or receives.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffle == null)
		{
			if (this.playlist != null)
			{
				shuffle = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffle = this.audioService.getShuffleMode();
			}
			else
			{
				// No shuffle preference -- just sequence the items in their default order
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * a shared preferences file, and shows statusText when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
	{
		// Pass the repeat mode to the audio service
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}

		// Remember the repeat mode in the playlist
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences userData = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);

		if (userData != null)
		{
			SharedPreferences.Editor editor = userData.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
		{
			if (statusText != null && statusText.length() > 0)
			{
				if (this.toast == null)
				{
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (this.toast != null)
				{
					this.toast.setText(statusText);
					this.toast.show();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent serviceIntent = null;
		boolean playStarted = false;
		boolean playlistChanged = false;

		// Runs the context-menu choice built in onCreateItemContextMenu: the group id picks the
		// action and the item id is the track index.
		final int trackIndex = item.getItemId();
		final int groupId = item.getGroupId();

		// An item id of -1 carries no track and is left to the base class.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (groupId)
		{
			case GROUP_ID_SET_RINGTONE:
				if (canSetRingtone)
				{
					// WRITE_SETTINGS is checked first. When it is missing, the settings screen is
					// opened and the flow resumes in onActivityResult.
					if (canWriteSystemSettings())
					{
						requestRingtonePermission(GROUP_ID_SET_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(GROUP_ID_SET_RINGTONE, trackIndex);
					}
				}

				break;

			case GROUP_ID_SET_NOTIFICATION:
				if (canSetNotification)
				{
					if (canWriteSystemSettings())
					{
						requestRingtonePermission(GROUP_ID_SET_NOTIFICATION, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(GROUP_ID_SET_NOTIFICATION, trackIndex);
					}
				}

				break;

			case GROUP_ID_SET_ALARM:
				if (canSetAlarm)
				{
					if (canWriteSystemSettings())
					{
						requestRingtonePermission(GROUP_ID_SET_ALARM, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(GROUP_ID_SET_ALARM, trackIndex);
					}
				}

				break;

			case GROUP_ID_CONTEXT_AUDIO_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							String trackDescription = describeItem(audioItem);

							// describeItem always goes through listening_to, so the fallback to
							// the app name applies only if that text comes out empty.
							if (trackDescription.length() == 0)
							{
								trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;

			case GROUP_ID_DOWNLOAD:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// Only remote, non-live items can be downloaded; other items are ignored
						// without a message.
						if (audioItem.isRemote() == false || audioItem.type.isLiveStream())
						{
							audioItem = null;
						}

						if (audioItem != null)
						{
							// The cache service receives a PendingIntent that plays this track,
							// built by createPlayPendingIntent with a fresh request code.
							final PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, trackIndex, audioItem.title, RequestCodes.next());

							if (playIntent != null)
							{
								// With the cache service bound, the download starts directly.
								// Otherwise a DOWNLOAD intent is collected in serviceIntent and
								// started after the switch, which also starts the service if it is
								// not running.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
								}
								else
								{
									serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
								}

								playStarted = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;

			case GROUP_ID_DOWNLOAD_ONLY:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						if (audioItem.isRemote() == false || audioItem.type.isLiveStream())
						{
							audioItem = null;
						}

						if (audioItem != null)
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.startDownload(audioItem.uri, false);
							}
							else
							{
								serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							}
						}
					}
				}

				break;

			case GROUP_ID_DELETE:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
						}
					}
				}

				break;

			case GROUP_ID_DOWNLOAD_CANCEL:
				if (this.playlist != null && this.audioCacheService != null)
				{
					final AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			case GROUP_ID_STREAM:
			case GROUP_ID_PLAY:
				// Both stream and play go through playTrackAt.
				playTrackAt(trackIndex);
				playStarted = true;
				break;

			case GROUP_ID_PAUSE:
				if (this.audioService != null && this.playlist != null)
				{
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing; otherwise the choice is consumed without
					// effect.
					if (samePlaylist && this.playlist.isCurrentIndex(trackIndex))
					{
						// The requested song is playing
						this.audioService.playerType = 2;

						this.audioService.setActive(true);

						serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					}
				}

				break;

			case GROUP_ID_STOP:
				if (this.audioService != null && this.playlist != null)
				{
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					if (samePlaylist && this.playlist.isCurrentIndex(trackIndex))
					{
						// The requested song is playing
						this.audioService.playerType = 2;

						this.audioService.setActive(true);

						serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					}
				}

				break;

			case GROUP_ID_REWIND:
				if (this.audioService != null && this.playlist != null)
				{
					final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					// Rewinding the playing track seeks the service to 0. For any other track,
					// only the stored progress is set to 0, so playTrackAt later passes SEEK_TO 0.
					// Either way, the rows are redrawn to show the reset.
					if (samePlaylist && this.playlist.isCurrentIndex(trackIndex))
					{
						// The requested song is playing
						this.audioService.playerType = 2;

						this.audioService.setActive(true);

						// Seek to the beginning of the song
						this.audioService.seekTo(0);

						// Update the cache's knowledge about how far
						// the current track has been played before it was rewound
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						}

						playlistChanged = true;
					}
					else if (this.audioCacheService != null)
					{
						// The requested song is not playing
						this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);

						playlistChanged = true;
					}

					if (playlistChanged)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case GROUP_ID_CONTEXT_TRACK_INFO:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// Dialog 3's preparation reads pendingItem to start the lookup, so the
						// item is set before showDialog.
						this.pendingItem = audioItem;
						showDialog(3);
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		// The collected command is sent once, after the switch.
		if (serviceIntent != null)
		{
			startService(serviceIntent);
		}

		if (playStarted)
		{
			Analytics.logEvent("Podcast", "Play", "Podcast24714");
		}

		// Every handled group reports the item as consumed, even when nothing could be done.
		return true;
	}

	/**
	 * Hands one track to SetRingtoneService as the given sound type, after several checks:
	 * external storage must be mounted, the index must be valid, the item must not be a live
	 * stream, and for ringtones isNotGsmPhone must return true. Each failed check shows a toast
	 * instead.
	 */
	private void setAsSound(int itemId, int type)
	{
		if (isExternalStorageMounted())
		{
			final Playlist selectedPlaylist = this.playlist;

			if (selectedPlaylist != null)
			{
				final AudioItem audioItem = selectedPlaylist.isValidIndex(itemId) ? selectedPlaylist.getItem(itemId) : null;

				if (audioItem != null)
				{
					final Intent intent;

					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (isNotGsmPhone() == false && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", selectedPlaylist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected final void onPositionChanged(int index, int position)
	{
		// Keeps the last valid index; reports of -1 are ignored.
		if (index != -1)
		{
			currentIndex = index;
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Opens the episode screen for a tapped row. The playlist goes through the manager's
		// static slot, and the intent is handed to AdLoader.showInterstitial wrapped in an
		// IntentLauncher.
		if (trackIndex < 0)
		{
			return;
		}

		final Intent intent = new Intent(this, Podcast24714_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast24714_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Builds the long-press menu from the item's cache and playback status. With no cache
		// service bound, only the share entry is added.
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex) == true)
		{
			final AudioItem audioItem = this.playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.audioCacheService != null)
			{
				// This branch covers remote items that have no local copy yet; the else branch
				// covers local files and downloaded items.
				if (audioItem != null && audioItem.isRemote() && audioItem.isLocalFile() == false && this.audioCacheService.hasLocalFile(audioItem.uri) == false)
				{
					if (downloadEnabled == true)
					{
						final CacheItem.CacheStatus status = this.audioCacheService.getStatus(audioItem.uri);
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while the item
						// streams. For example, a DOWNLOADING item gets the cancel entry, but
						// neither download entry nor the stream entry.
						final boolean canBeDownloaded = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);

						if (canBeDownloaded == true)
						{
							if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(GROUP_ID_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(GROUP_ID_DOWNLOAD_ONLY, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					if (this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(GROUP_ID_DOWNLOAD_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					final CacheItem.CacheStatus streamStatus = this.audioCacheService.getStatus(audioItem.uri);
					final boolean canBeStreamed = (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING);

					if (canBeStreamed)
					{
						menu.add(GROUP_ID_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					// Pause and stop need the row to be the current track of the playlist the
					// service is playing; rewind then also needs a position past 0.
					final boolean currentTrack = (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(trackIndex);

					if (currentTrack && this.audioService.isPlaying())
					{
						menu.add(GROUP_ID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (currentTrack && (this.audioService.isPlaying() || this.audioService.isPaused()))
					{
						menu.add(GROUP_ID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

						if (this.audioService != null && this.audioService.getPosition() > 0)
						{
							menu.add(GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (this.audioCacheService.getProgress(audioItem.uri) > 0)
					{
						// A track that is not current can still be rewound when the cache has
						// progress stored for it.
						menu.add(GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					final boolean currentTrack = (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(trackIndex);
					// Here the playlist's own playbackState, which syncPlaylist copies from the
					// service, decides the entries.
					final AudioService.PlaybackState state = this.playlist.playbackState;

					// Play is offered unless this row is current and playing; pause appears while
					// playing or preparing, and stop unless stopped.
					if (currentTrack == false || state != AudioService.PlaybackState.Playing)
					{
						menu.add(GROUP_ID_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if (currentTrack)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(GROUP_ID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(GROUP_ID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if (this.audioService != null && this.audioService.getPosition() > 0)
						{
							menu.add(GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (this.audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					if (audioItem != null)
					{
						// Delete is offered only for items that have a file in the cache.
						if (this.audioCacheService.hasLocalFile(audioItem.uri) == true)
						{
							menu.add(GROUP_ID_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}

			if (shareEnabled == true)
			{
				menu.add(GROUP_ID_CONTEXT_AUDIO_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void startCacheSync()
	{
		// Starts a new reconciliation pass. It is called after each service connects and when one
		// of this screen's cache files finishes loading.
		this.cacheSyncTask = new CacheSyncTask();

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * Reconciles the cache entries for this playlist's items with storage and with playback state
	 * on an AsyncTask worker thread. It returns a Boolean that says whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{

		public CacheSyncTask()
		{
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Object doInBackground(Object... unused)
		{
			// The service reference is copied once, so the whole pass uses one instance even if
			// onStop clears the field meanwhile.
			AudioCacheService audioCacheService = Podcast24714.this.audioCacheService;
			boolean updateView = false;

			if (Podcast24714.this.playlist != null && audioCacheService != null)
			{
				boolean storageReadable = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				if (Podcast24714.this.audioService == null)
				{
					// Without the audio service, only file availability is checked.
					final int trackCount = Podcast24714.this.playlist.size();

					for (int curentIndex = 0; (!this.isCancelled() && curentIndex < trackCount); curentIndex++)
					{
						final AudioItem audioItem = Podcast24714.this.playlist.getItem(curentIndex);

						if (audioItem != null)
						{
							final String fileName = audioItem.uri;

							if (audioCacheService.isCached(fileName))
							{
								final CacheItem cached = audioCacheService.getItem(fileName);

								// An entry marked available becomes unavailable when its file is
								// gone or storage is unreadable. An entry that is not available
								// but DOWNLOADED becomes available if its file exists; otherwise
								// its status is reset to NONE. Example: DOWNLOADED, not available,
								// file present gives setAvailable true and a list refresh.
								if (cached.available)
								{
									boolean isLocal = (storageReadable == true && Podcast24714.this.isCachedLocally(cached.fileName));

									if (isLocal == false)
									{
										audioCacheService.setAvailable(fileName, false);
										updateView = true;
									}
								}
								else if (cached.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean isLocal = (storageReadable == true && Podcast24714.this.isCachedLocally(cached.fileName));

									if (isLocal == true)
									{
										audioCacheService.setAvailable(fileName, true);
									}
									else
									{
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
									}

									updateView = true;
								}
							}
						}
					}
				}
				else
				{
					final boolean samePlaylist = Podcast24714.this.playlist.isSamePlaylist(Podcast24714.this.audioService.getPlaylist());
					final AudioItem currentTrack = (samePlaylist) ? Podcast24714.this.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = Podcast24714.this.playlist.size();

					// With the service bound, the same availability checks run, and entry statuses
					// are also brought in line with playback.
					for (int currentIndex = 0; (!this.isCancelled() && currentIndex < trackCount); currentIndex++)
					{
						AudioItem audioItem = Podcast24714.this.playlist.getItem(currentIndex);

						if (audioItem != null)
						{
							final String fileName = audioItem.uri;
							final boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

							if (audioCacheService.isCached(fileName))
							{
								// Check if the cached item still refers to an available local file
								final CacheItem cached = audioCacheService.getItem(fileName);

								if (cached.available)
								{
									boolean isLocal = (storageReadable == true) && Podcast24714.this.isCachedLocally(cached.fileName);

									if (isLocal == false)
									{
										audioCacheService.setAvailable(fileName, false);
										updateView = true;
									}
								}
								else if (cached.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean isLocal = (storageReadable == true) && Podcast24714.this.isCachedLocally(cached.fileName);

									if (isLocal == true)
									{
										audioCacheService.setAvailable(fileName, true);
									}
									else
									{
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
									}

									updateView = true;
								}

								CacheItem.CacheStatus itemStatus = cached.status;

								// Queued remote, non-live items start downloading when
								// StorageUtils.isDownloadAllowed returned true. PLAYING or
								// STREAMING entries other than the service's current track are
								// reset to STOPPED.
								if (autoDownload == true && itemStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isRemote() == true && audioItem.type.isLiveStream() == false)
									{
										audioCacheService.startDownload(audioItem.uri, false);
									}
								}
								else if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) && (samePlaylist == false || isCurrentTrack == false))
								{
									audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
									updateView = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (samePlaylist == true && isCurrentTrack == true)
							{
								if (Podcast24714.this.audioService.isPlaying() == true)
								{
									if (Podcast24714.this.audioService.isStreaming() == true)
									{
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
									}

									updateView = true;
								}
								else if (Podcast24714.this.audioService.isPaused() == true)
								{
									audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
									updateView = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; onPostExecute unboxes it.
			return updateView;
		}

		@Override
		protected final void onPostExecute(Object playlistChanged)
		{
			boolean updateDisplay = ((Boolean) playlistChanged).booleanValue();

			// Runs on the UI thread; a cancelled task, or a pass with no changes, leaves the list
			// alone.
			if (this.isCancelled() == false && updateDisplay == true && Podcast24714.this.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = Podcast24714.this.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private boolean isNewHtml(String htmlFile)
	{
		// True when the URI is set and differs from lastBadHtml, the last lookup URL that failed.
		return (htmlFile != null && (htmlFile.equals(this.lastBadHtml) == false));
	}

	/**
	 * Mirrors AudioService broadcasts into the screen, but only while the service is playing this
	 * playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String broadcastAction = broadcast.getAction();

			if (isPlayingPlaylist() == false)
			{
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(broadcastAction))
			{
				String stateName = broadcast.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = broadcast.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				// A state change redraws every row so the play, pause and stop indicators match.
				final RecyclerView.Adapter adapter = Podcast24714.this.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(broadcastAction))
			{
				if (seekBar != null)
				{
					// Position updates move the seek bar and time text only while a seek bar
					// exists.
					final int position = broadcast.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(formatPosition(position));
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(broadcastAction))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(broadcastAction))
			{
				// Service errors replace the title text through showStatusText.
				String errorMessage = broadcast.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					Podcast24714.this.showStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts by redrawing rows or showing messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String sourceUri = null;
			String broadcastAction = broadcast.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction))
			{
				sourceUri = broadcast.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(sourceUri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(broadcastAction))
			{
				sourceUri = broadcast.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The deletion message appears only for URIs that belong to this playlist.
				if (sourceUri != null && sourceUri.length() > 0 && playlist != null && playlist.indexOfUri(sourceUri) != -1)
				{
					Toast.makeText(Podcast24714.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(broadcastAction))
			{
				boolean doRefresh = false;
				String cacheFilename = broadcast.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				if (cacheFilename != null)
				{
					// Only the two cache files this screen selected and merged trigger a new sync
					// pass and a redraw.
					if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast24714_cache.dat"))
					{
						doRefresh = true;
						startCacheSync();
					}
				}

				if (doRefresh == true)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(broadcastAction))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(broadcastAction))
			{
				String errorMessage = broadcast.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				// Empty error messages are not shown.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast24714.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's answers to this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				boolean isCurrent = true;

				// isCurrent is worked out against the old playlist, before it is replaced. It is
				// false when there is no service or when the service holds a different playlist. A
				// service with no playlist counts as current, because && binds tighter than ||.
				if (Podcast24714.this.audioService == null
						|| Podcast24714.this.audioService.getPlaylist() != null && !Podcast24714.this.audioService.getPlaylist().isSamePlaylist(Podcast24714.this.playlist))
				{
					isCurrent = false;
				}

				// Each loaded list gets repeat OFF and the shuffle mode from currentShuffleMode,
				// whatever was stored in the file.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = Podcast24714.this.currentShuffleMode();
				Playlist newPlaylist = Podcast24714_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Podcast24714.this.playlist = newPlaylist;
					Podcast24714.this.playlist.repeatMode = repeat;
					Podcast24714.this.playlist.shuffleMode = shuffle;

					// syncPlaylist runs before refreshAdapter, so the current index found for the
					// service is in place when the rows are drawn.
					syncPlaylist(Podcast24714.this.playlist);
					refreshAdapter();

					// The adjusted playlist is written back to its file.
					savePlaylist();

					if (isCurrent == true)
					{
						Podcast24714.this.audioService.setPlaylist(Podcast24714.this.playlist);
						Podcast24714.this.audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// When the saved file cannot be loaded, the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				boolean isCurrent = true;

				if (Podcast24714.this.audioService == null
						|| Podcast24714.this.audioService.getPlaylist() != null && !Podcast24714.this.audioService.getPlaylist().isSamePlaylist(Podcast24714.this.playlist))
				{
					isCurrent = false;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = Podcast24714.this.currentShuffleMode();
				Playlist newPlaylist = Podcast24714_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Podcast24714.this.playlist = newPlaylist;
					Podcast24714.this.playlist.repeatMode = repeat;
					Podcast24714.this.playlist.shuffleMode = shuffle;

					// Same steps as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
					// asked the manager to save after expanding; the refresh indicator stops
					// either way.
					syncPlaylist(Podcast24714.this.playlist);
					refreshAdapter();

					if (isCurrent == true)
					{
						Podcast24714.this.audioService.setPlaylist(Podcast24714.this.playlist);
						Podcast24714.this.audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
			{

			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				String status = broadcast.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status name is parsed with the enum's valueOf, which throws
					// IllegalArgumentException for a name PlaylistStatus does not define. Only
					// ERROR_EXPANDING stops the refresh indicator.
					switch (PlaylistStatus.valueOf(status))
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
}
