/*
 * Drives a podcast episode list: a Playlist shown in a RecyclerView through PlaylistAdapter,
 * played by a bound AudioService, with downloads and saved positions kept by a bound
 * AudioCacheService, and the playlist loaded, expanded or saved by the
 * Podcast24922_PlaylistManager service. onCreate builds the playlist from resource arrays or
 * requests a load. onStart binds both services and registers four local broadcast receivers. The
 * service connections hand over the playlist and start a TrackRefreshTask, and onStop saves,
 * unbinds and unregisters. Playlists reach the manager and the episode screen through the static
 * setCurrentPlaylist and getCurrentPlaylist, not inside intents.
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
 * Implements the adapter and episode listener interfaces so that list rows call back into
 * onItemClick and onCreateItemContextMenu, and the player buttons call onClick on this activity.
 */
public class Podcast24922 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Static switch consulted only when building the context menu; while true, the download
	 * entries (groups 11 and 12) can be offered.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by every instance of this activity, so whatever state the gate keeps is not reset
	 * when the activity is recreated.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	/**
	 * Last text put in the track title view; it is saved in the instance state so that an error
	 * message from the audio service survives recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound and cacheBindRequested together stop onStart from binding twice while a
	 * connection is still pending; onStop resets both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recent task started by startTrackRefresh; onStop cancels it so the
	 * background loop stops at its next isCancelled check.
	 */
	private TrackRefreshTask trackRefreshTask;

	// Fields to store state of current metadata load, also to restore it upon
	// the device restoring this activity
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3. It is saved as a Parcelable, and a
	 * non-null value on restore forces the one-day limit off in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; cancelled by onDestroy and by cancelling the progress dialog, and
	 * cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status fetch returned null. It is written from the
	 * listener callback, hence volatile; dialog 3 then skips refetching that stream and shows
	 * empty info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager service rather
	 * than built directly; decides whether onRestart and onStop talk to that service.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirstTrack;
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it through updateRefreshAction.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog (id 2) is open; its OK and cancel handlers clear it, and
	 * onSaveInstanceState only reads the scroll offset while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView trackTitleText;
	/**
	 * Last list position reported through onPositionChanged; -1 reports are ignored so the
	 * previous value stays.
	 */
	private int listPosition;
	int shareIndex = -1;
	/**
	 * ringtoneType and ringtoneTrackIndex remember a pending ringtone request across the
	 * permission dialogs and the system settings screen; -1 means none, and every outcome path
	 * resets both.
	 */
	private int ringtoneType = -1;
	private int ringtoneTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so that rapid taps on the repeat indicator replace its
	 * text instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int defaultColor = -536870913;
	private int highlightColor = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by timeBlinker on each tick to alternate the current-time text between shown and
	 * hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created during field initialisation on the thread that builds the activity, so runnables
	 * posted from task callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index requested through the "AutoPlayTrack" intent extra, -1 when absent; it is consumed
	 * once, either by the audio service connection or by refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, one of three cases applies. If the service already holds this same playlist, the
	 * activity adopts the service's instance. If the service holds none, it is handed this one. If
	 * it holds a different non-empty playlist, that playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService; the null check below covers a reference that yields nothing.
			Podcast24922.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// Switching to the service's instance lets the current index and playback
						// state the service changes show up in this list without copying.
						playlist = audioPlaylist;

						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// No playlist is loaded in the service, so hand it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Cache status can only be matched to the player once the service is known, so a
				// refresh runs on every connect.
				startTrackRefresh();

				// An explicit autoPlayTrack takes precedence over autoPlayFirstTrack. Both flags
				// are cleared after use so that a later reconnection does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}

			// The goto_current_track item's visibility depends on audioService, so the menu is
			// rebuilt now that the service is available.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at its cache files, the audio service is
	 * reactivated if it plays this playlist, and the adapter is given the cache so rows can show
	 * download state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache is selected before this podcast's cache file is loaded; onStart
			// repeats the same pair when the service is already bound. A LOADED broadcast naming
			// either file triggers another refresh in AudioCacheServiceReceiver.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Podcast24922_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// The adapter is null until refreshList has run, which may happen only after a
			// playlist load finishes; refreshList then passes audioCacheService itself.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			startTrackRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Dropping the snapshot together with the adapter's cache means rows no longer show
			// download state from a disconnected service.
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each tick toggles the current-time text between VISIBLE and INVISIBLE, giving a blink; it
	 * does nothing while the text view has not been looked up.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time text, then reposts itself every
	 * 1000 ms while the service reports playing. Once playback stops it stops rescheduling, so it
	 * must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 still goes to the seek bar unchanged, but the text shows
					// "0:00" instead of formatting the negative value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast24922.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// onCreate also loads the banner into contentAdLayout directly, so both paths target the
		// same container.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void onPositionChanged(int position, int offset) {
		if (position != -1) {
			this.listPosition = position;
		}
	}

	/**
	 * Collapses the refresh item's action view, which updateRefreshAction expanded, and clears the
	 * deferred flag so that a later onCreateOptionsMenu does not expand it again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The playlist travels through the static setCurrentPlaylist, not the intent, so it must be
	 * set before startService; the intent carries only the target file name. The PLAYLIST_SAVED
	 * broadcast that follows is ignored by PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.action.SAVE",
				null, this, Podcast24922_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24922_playlist.json");
		Podcast24922_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24922_activity_title);
	}

	/** Called when an activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24922_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the dialog was open or a metadata fetch was in progress; either case makes the
		// saved-playlist load below accept a file of any age.
		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key "LastBad7Html" must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Puts a restored error or status message back into the title view before any service
			// broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirstTrack = false;

		// When the manager is already busy, no second request is sent; its result arrives later
		// through PlaylistManagerReceiver, which onStart registers.
		if (Podcast24922_PlaylistManager.isLoadingOrExpanding(this)) {
			// We are already loading or expanding playlist
			// That status will be broadcast to us later

			if (savedInstanceState == null) {
				// Only computed on first creation; after recreation the values restored from the
				// bundle are kept. The chained assignment sets both flags to the same result.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Podcast24922_track_types, R.array.Podcast24922_track_files);
			}

			// The menu does not exist yet at this point, so updateRefreshAction only sets
			// startProgressWhenReady, and onCreateOptionsMenu later expands the refresh item.
			if (Podcast24922_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			// Not already loading or expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24922_track_types,
					R.array.Podcast24922_track_files);

			// The normal age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The answer
			// comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
			// requestPlaylistExpand.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; accept any age while track info is being shown or restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
			} else {
				// We can build the playlist now
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// Keep this path, source, repeat mode and item class in step with
				// requestPlaylistExpand, which configures its expander with the same values.
				builder.path = "Podcast24922/podcast_playlist_407387_214224_24922";

				// Titles, descriptions and types come from resource arrays read in parallel with
				// the track files array; the returned expander is the one that gets configured and
				// built.
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast24922_track_files,
						R.array.Podcast24922_track_titles, R.array.Podcast24922_track_descriptions,
						R.array.Podcast24922_track_types);

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922_Episode";

				playlist = expander.build();

				// audioCacheService may still be null here; the cache connection hands it to the
				// adapter later.
				refreshList();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-synced. The manager's persisted status decides the
		// action: EXPANDED requests a fresh expansion and returns, SAVED reloads the file with the
		// one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24922_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// When no fetch is pending the key is simply absent, and onCreate reads null for it.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the dialog's scroll view only while it is open;
		// otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Hands the manager an unexpanded skeleton playlist through the static setter and passes the
	 * four resource-array ids, so the manager can expand them on its own thread and save the
	 * result to the same JSON file. The outcome arrives as PLAYLIST_EXPANDED or as an ERROR
	 * broadcast.
	 */
	private void requestPlaylistExpand() {
		// Uses the application context, so the request is not tied to this activity instance.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24922_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Podcast24922/podcast_playlist_407387_214224_24922";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922_Episode";

		Podcast24922_PlaylistManager.setCurrentPlaylist(expander.build());

		// Pass the resource ids for the track files list so the PlaylistManager
		// service can expand the playlist on a separate thread.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24922_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24922_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24922_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24922_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24922_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Starts or defers the refresh progress indicator; PLAYLIST_EXPANDED, ERROR_EXPANDING and
		// onStop collapse it again.
		updateRefreshAction();
	}

	/**
	 * @param maxAge
	 *            The maximum age, in milliseconds, of the saved file.
	 */
	private void loadPlaylist(long maxAge) {
		// Only the file name and age limit go to the manager; the loaded playlist comes back
		// through getCurrentPlaylist when PLAYLIST_LOADED is received.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.action.LOAD",
				null, this, Podcast24922_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24922_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds share text as the title, an optional bracketed list of album, artist and date, then
	 * the URI. For example, title "Ep 1", artist "Ann", no album or year and URI "ep1.mp3" gives
	 * "Ep 1 (Ann) ep1.mp3". With no title, only the URI is used, or an empty string when the URI
	 * is empty. The result is wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				// Build a description like:
				// song title (album name, artist name, date)
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The artist is only added after an album here. When there is no album, the artist
				// starts the bracket, and a lone date needs no leading comma.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";

					if (haveAlbum) {
						title += album;

						if (haveArtist) {
							title += ", ";
							title += artist;
						}

						if (haveYear) {
							Date date = DateParser.parse(year);

							title += ", ";
							title += DateUtils.formatDateTime(
									this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						title += artist;

						if (haveYear) {
							Date date = DateParser.parse(year);

							title += ", ";
							title += DateUtils.formatDateTime(
									this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);

						title += DateUtils.formatDateTime(
								this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if (title.length() > 0) {
					title += " ";
				}

				title += item.uri;

				text = title;
			} else {
				// Return path if no title
				String path = item.uri;

				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The share item is either pinned to the action bar or removed. The refresh item is kept only
	 * when needRefreshAction is set, and its reference is cached so that updateRefreshAction and
	 * stopRefreshProgress can expand and collapse it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Don't want the button to be shown, remove it
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a progress request made before the menu existed, such as the one onCreate
			// makes while the manager is expanding.
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// "Go to current track" is shown only when the service is playing this same playlist and
		// it has a current index; the selection handler applies the same test.
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;

			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (isCurrent && index != -1) {
					enabled = true;
				}
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		handled = true;

		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}

		// Repeat changes from the menu pass a null message, so setRepeatMode persists the mode
		// without showing a toast.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		// Both shuffle items report not handled, so they fall through to the base class in the
		// final return.
		case R.id.shuffle_mode_on: {
			handled = false;
			break;
		}

		case R.id.shuffle_mode_off: {
			handled = false;
			break;
		}

		// The episode screen receives only the index; the playlist itself is passed through the
		// static setter. FLAG_ACTIVITY_CLEAR_TOP brings an existing episode activity to the front
		// instead of stacking a new one.
		case R.id.goto_current_track: {
			boolean shown = false;

			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (isCurrent && index != -1) {
					Intent intent = new Intent(this, Podcast24922_Episode.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast24922_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					shown = true;
				}
			}

			if (!shown) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Text is chosen in priority order: the service's now-playing text (unless it is the
		// no_track placeholder) plus the playing URI; then the local current item; then the app
		// name.
		case R.id.share: {
			// Get text that says what is playing and attach it.
			String info = "";

			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					info = getString(R.string.listening_to, title);
				}

				AudioItem playingItem = audioService.getCurrentItem();

				if (playingItem != null) {
					if (info.length() > 0) {
						info += " ";
					}

					info += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				info = getListeningToText(playlist.getCurrentItem());
			}

			if (info.length() == 0) {
				info = getString(R.string.listening_to, AppUtils.getAppName(this, shareIndex));
			}

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);

			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, info);
			startActivity(sendIntent);

			break;
		}

		// Saving the scroll position first lets refreshList restore it once the expanded playlist
		// arrives.
		case R.id.refresh: {
			saveListState();
			requestPlaylistExpand();

			Analytics.logEvent("Podcast", "Refresh", "Podcast24922");
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		default:
			handled = false;
			break;
		}

		// Cases that set handled to false, including the default, are passed to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here means a later restoreScrollPosition, even in a new process, returns the list
		// to where it was.
		saveListState();
		retainedForConfigChange = false;
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible, in this
	 * activity's private preferences together with the playlist's playback state name and current
	 * index. commit writes synchronously before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			// If the first fully visible is -1, then ensure we have something
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Falls back to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		// Restore the previously saved list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each bind is guarded by its bound and requested flags, so repeated onStart calls issue only
	 * one bind per service until onStop resets the flags.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioBindRequested) {
			Intent serviceIntent;

			audioBindRequested = true;

			serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);

			// The player type extra is the same value this class assigns to
			// audioService.playerType everywhere else.
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			Intent serviceIntent;

			cacheBindRequested = true;

			// Start the cache service
			serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound, so the unbind in onStop does not by
			// itself end it.
			startService(serviceIntent);

			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Podcast24922_cache.dat");
		}

		// Listen for broadcasts about download status
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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

		// Listen for broadcasts from the AudioService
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

		// Listen for broadcasts from the SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for broadcasts from the PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Teardown runs in this order: save the playlist unless the manager is already saving or
	 * expanding, cancel the refresh task, unbind audio, detach the cache from the adapter before
	 * asking the cache to save and unbinding it, unregister the receivers, and finally collapse
	 * the refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast24922_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (trackRefreshTask != null) {
			trackRefreshTask.cancel(true);
			trackRefreshTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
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

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped here and looked up again through findViewById on next use.
		trackTitleText = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Every entry uses the track index as its item id and an action code as its group id;
	 * onContextItemSelected switches on the group. The first branch covers remote, downloadable
	 * tracks with no local file. The second covers local or already-downloaded tracks and also
	 * adds Delete.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean currentContext;

				// Add the download items if the item can be downloaded and
				// hasn't been downloaded yet
				if (item != null && item.isDownloadable() && !item.isLocalFile()
						&& !audioCacheService.hasLocalFile(item.uri)) {
					if (downloadsEnabled) {
						boolean canDownload;
						CacheItem.CacheStatus cacheStatus;

						// Downloading is offered unless the track is already QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING; download-and-play is hidden as well while
						// STREAMING. For example, status STREAMING yields only group 12, and
						// status NONE yields both 11 and 12.
						canDownload = audioCacheService != null
								&& (cacheStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;

						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, id, 0, R.string.audio_context_menu_download);
						}
					}

					// Add the Cancel Download item if the item is being downloaded
					if (audioCacheService != null
							&& audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
					}

					// The item can be streamed only if it is not already
					// streaming, downloading, downloaded or playing
					boolean canStream;
					CacheItem.CacheStatus cacheStatus;

					// Streaming is offered unless the track is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					canStream = audioCacheService != null
							&& (cacheStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
							&& cacheStatus != CacheItem.CacheStatus.PLAYING;

					if (canStream) {
						menu.add(14, id, 0, R.string.audio_context_menu_stream);
					}

					// A row is the current context only when the service plays this same playlist
					// and this index is its current one.
					currentContext = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);

					if (currentContext && audioService.isPlaying()) {
						menu.add(16, id, 0, R.string.audio_context_menu_pause);
					}

					// Rewind is offered for the current track once its position is past 0, or for
					// any other track whose saved cache progress is above 0.
					if (currentContext && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, id, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, id, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, id, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Add the play, pause and stop menu items based on
					// whether this is the currently-playing item
					currentContext = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);

					// This branch reads the playlist's recorded playbackState instead of asking
					// the service.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered unless this exact track is current and Playing.
					if (!currentContext || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, id, 0, R.string.audio_context_menu_play);
					}

					if (currentContext) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, id, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, id, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, id, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, id, 0, R.string.audio_context_menu_rewind);
					}

					// "Delete" only if item is downloaded
					if (item != null && audioCacheService.hasLocalFile(item.uri)) {
						menu.add(19, id, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Add Share menu item
			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		// Item id -1 does not come from the track entries, which use a track index as their id, so
		// it goes to the base class.
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();

		switch (group) {
		// Groups 1 to 3 share one two-step flow: WRITE_SETTINGS first, then storage permission
		// inside setRingtoneWithPermission. The group number doubles as the pending ringtoneType.
		case 1: { // Set ringtone
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}

			break;
		}

		case 2: { // Set notification sound
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}

			break;
		}

		case 3: { // Set alarm sound
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}

			break;
		}

		// If share text cannot be built, a toast explains why and no chooser is started.
		case 4: { // Share
			if (shareEnabled) {
				Intent sendIntent = null;

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);

					if (selectedItem != null) {
						String info = getListeningToText(selectedItem);

						if (info.length() == 0) {
							info = getString(R.string.listening_to,
									AppUtils.getAppName(this, shareIndex));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, info);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}

			break;
		}

		// Only records the item and opens progress dialog 3; the fetch itself starts in
		// onPrepareDialog.
		case 6: { // Track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);

				if (selectedItem != null) {
					trackInfoItem = selectedItem;
					showDialog(3);
				}
			}

			break;
		}

		// Live streams and non-downloadable items are skipped. When the cache service is not
		// bound, the same request is sent as a DOWNLOAD intent carrying the autoplay
		// PendingIntent.
		case 11: { // Download and play, now or when downloaded
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);

				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					// Generate an intent to play the file once it is downloaded.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent;

					// A fresh request code keeps this PendingIntent distinct from earlier ones,
					// since the platform reuses a PendingIntent whose request code and intent
					// match an existing one.
					pendingIntent = Podcast24922.createPlayPendingIntent(this, playlist, id,
							selectedItem.title, requestCode);

					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, pendingIntent);
						} else {
							Intent serviceIntent;

							serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									selectedItem.uri);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
									true);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
									pendingIntent);

							startService(serviceIntent);
						}

						Analytics.logEvent("Podcast", "Play", "Podcast24922");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		}

		// Without a bound cache service, the download goes through a DOWNLOAD intent with AUTOPLAY
		// false.
		case 12: { // Download
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);

				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent serviceIntent;

						serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								selectedItem.uri);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
								false);

						startService(serviceIntent);
					} else {
						audioCacheService.startDownload(selectedItem.uri, false);
					}
				}
			}

			break;
		}

		case 13: { // Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(id);

				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}

			break;
		}

		// Stream and Play both end in playTrack; streaming versus cached playback is left to the
		// service.
		case 14: // Stream
		case 15: { // Play
			playTrack(id);

			Analytics.logEvent("Podcast", "Play", "Podcast24922");
			break;
		}

		// Pause and Stop act only when the chosen row is the service's current track in this same
		// playlist.
		case 16: { // Pause
			if (audioService != null && playlist != null) {
				boolean currentContext = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

				if (currentContext) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent serviceIntent;

					serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(serviceIntent);
				}
			}

			break;
		}

		case 17: { // Stop
			if (audioService != null && playlist != null) {
				boolean currentContext = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

				if (currentContext) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent serviceIntent;

					serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(serviceIntent);
				}
			}

			break;
		}

		// For the current track, it seeks to 0 and clears the saved progress. For any other track,
		// only the saved progress is cleared. Either way the list is redrawn to show the reset.
		case 18: { // Rewind
			if (audioService != null && playlist != null) {
				boolean refresh = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					// Seek to the beginning of the track and save it.
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}

					refresh = true;
				} else if (audioCacheService != null) {
					// Reset the saved position of the track.
					audioCacheService.setProgress(playlist.getUri(id), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}

		// Deletion is confirmed later by the DELETED broadcast, which shows a toast when the URI
		// belongs to this playlist.
		case 19: { // Delete
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);

				if (selectedItem != null) {
					if (audioCacheService == null) {
						Intent serviceIntent;

						serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								selectedItem.uri);
						startService(serviceIntent);
					} else {
						audioCacheService.deleteItem(selectedItem.uri);
					}
				}
			}

			break;
		}

		default: {
			return super.onContextItemSelected(menuItem);
		}
		}

		// Known groups report handled even when a flag such as canSetRingtone blocked the action.
		return true;
	}

	/**
	 * Play hands the whole playlist to the service with the playlist's current index. Prev and
	 * Next go to the service when it is playing this playlist; otherwise they only move the local
	 * index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent serviceIntent;

					serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					startService(serviceIntent);

					Analytics.logEvent("Podcast", "Play", "Podcast24922");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF with a matching toast; with
				// no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
	}

	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Applies the mode to the service and the local playlist, then persists its name under
	 * "REPEAT_MODE" in a separate shared-preferences file. A toast is shown only for a non-empty
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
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
	}

	/**
	 * The index is set on the playlist even when no service is bound. The item is looked up
	 * through the adapter, so nothing plays before refreshList has created it. Saved cache
	 * progress is sent as SEEK_TO when it is 0 or more, so progress -1 sends no seek and 45000
	 * resumes at that position.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.uri);

				if (seekTo >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);

			// Cleared so the title view is looked up again on next use.
			trackTitleText = null;

			// If the service was not yet bound, the same play intent is used to bind it so the
			// connection logic runs.
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes from requestWriteSettingsPermission. A pending ringtone request is
		// retried once settings can be written, and dropped otherwise.
		if (requestCode == 50) { // Manage Write Settings
			if (canWriteSettings()) {
				if (ringtoneType != -1 && ringtoneTrackIndex != -1) {
					setRingtoneWithPermission(ringtoneType, ringtoneTrackIndex);
				}
			} else {
				ringtoneType = -1;
				ringtoneTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification and
	 * alarm. The pending fields are cleared after any code, including ones passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		ringtoneType = -1;
		ringtoneTrackIndex = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each field block shows its heading, separator line and text when the value is non-empty
		// and hides all three otherwise. Because setTrackInfo always sets artist, album and year
		// to "", those rows stay hidden for its results.
		if (id == 2) { // Track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View heading;
				View line;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (text != null) {
					text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Show/hide artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Show/hide album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Show/hide year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Show/hide shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Show/hide description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its content;
							// scrolling before layout would have no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // Getting track info
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						trackInfoItem = item;

						ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								// Remember the stream whose status page could not be read
								if (info == null) {
									lastBadHtml = item.uri;
								}

								showTrackInfo(item, info);
							}
						};

						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				trackInfoItem = item;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 trackInfo) {
						showTrackInfo(item, trackInfo != null ? trackInfo : TrackInfo2.empty());
					}
				};

				if (item.isAsset()) {
					AssetInfoTask infoTask = new AssetInfoTask(listener);
					trackInfoTask = infoTask;

					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The folder is prefixed only when non-empty: folder "audio" and file
						// "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder gives
						// "ep1.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

						infoTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									// Show the basic info of the track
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

				RemoteInfoTask infoTask = new RemoteInfoTask(listener);
				trackInfoTask = infoTask;

				infoTask.execute(item.uri);
				return;
			}

			// Removal is posted through the handler, so it runs after onPrepareDialog has
			// returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Dialog 2 keeps trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
	 * fields. Dialog 3 is an indeterminate progress dialog whose cancel cancels the running task
	 * and removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2: { // Track info
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case 3: { // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;

						removeDialog(3);
					}
				}
			});

			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called from task callbacks. The task fields are cleared at once, and the dialog swap is
	 * posted to the handler's thread: remove the progress dialog, fill the fields, reset the
	 * scroll and show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * With real info, the title becomes the item title, two line separators and the stream's song
	 * title (for example "Live", then a blank line, then "Hymn"), and the status block lists
	 * online state, listeners, peak, maximum and bitrate on five lines. Without info, only the
	 * item title and description are kept.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;

		// A result equal by reference to what TrackInfo2.empty() returns is treated like null.
		if (info != null && info != TrackInfo2.empty()) {
			String property = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + property + property + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(property)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(property)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(property)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(property)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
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
	 * A null URI counts as not differing, so it is never fetched.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The field is read into a local once because TrackRefreshTask calls this from a background
	 * thread while onStop may set the field to null.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Looks the view up lazily and caches it; it stays null when the layout has no time_current
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Called from both service connections and from the cache LOADED broadcast. Each call starts a
	 * new AsyncTask, and only the latest is kept for cancellation.
	 */
	private void startTrackRefresh() {
		trackRefreshTask = new TrackRefreshTask();

		if (trackRefreshTask != null) {
			trackRefreshTask.execute();
		}
	}

	/**
	 * Keeps the current track and player state when the service is playing
	 * the same playlist, then hands the playlist to the service.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {
				Playlist.prepare();

				// When the service's playlist does not match the current local one but is the same
				// playlist as the new one, the service's current track is carried over. Its index
				// is kept if the new playlist has the same item there; otherwise the item is
				// searched for, first as an item and then by URI. For example, if one episode is
				// inserted at the top, the track at index 3 is found at 4.
				if (!audioPlaylist.matches((Object) playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing some other playlist is left untouched, and it does not
						// receive the new one.
						return;
					}

					int trackIndex = audioPlaylist.getCurrentIndex();

					if (trackIndex == -1
							|| !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the index in the new playlist of the current track.
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Set the player state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Broadcasts received from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A status change only needs the rows redrawn; the adapter reads the new state from
			// the cache.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Refresh UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast24922.this, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename;

				filename = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Either cache file finishing its load triggers a refresh, matching the pair
				// selectCache and loadCache use.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast24922_cache.dat"))) {
					// The cache file has been loaded; refresh the cache status for each track.
					startTrackRefresh();

					// Refresh UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				// The status change broadcast already updates the UI.
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage;

				errorMessage = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24922.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts received from the PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided against the old playlist before it is replaced: the service is updated
				// when it holds nothing or holds this same playlist.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist newPlaylist;

				// A loaded playlist always starts with repeat OFF and the shuffle mode from
				// getShuffleMode, whatever was stored with it.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				newPlaylist = Podcast24922_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					refreshList();
					// The merged result is written back to the same file; only the loaded case
					// saves here, because expansion requests already ask the manager to save
					// afterwards.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist; request that the playlist be expanded.
				requestPlaylistExpand();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist newPlaylist;

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				newPlaylist = Podcast24922_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					refreshList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Progress is collapsed even when no playlist was delivered.
				stopRefreshProgress();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to report
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString;

				statusString = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status;

					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
					status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners; later calls
	 * swap in the playlist and, when bound, the cache. Autoplay then runs only if the service is
	 * stopped, or paused on another playlist, so it never interrupts this playlist's playback.
	 * autoPlayTrack is consumed either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast24922));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayFirstTrack) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Brings the cache status of each track in line with the local files and
	 * the audio service's state.
	 */
	final class TrackRefreshTask extends AsyncTask {
		public TrackRefreshTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... objects) {
			// Fields are copied into locals because this runs on a background thread while the UI
			// thread may reassign or null them.
			AudioCacheService audioCacheService = Podcast24922.this.audioCacheService;
			Playlist currentPlaylist = playlist;
			boolean updated = false;

			if (currentPlaylist != null && audioCacheService != null) {
				boolean allowStorage;
				boolean allowQueue;

				allowStorage = StorageUtils.isExternalStorageAvailable();
				allowQueue = StorageUtils.isDownloadAllowed();

				// With a service, the loop also syncs each row's playing status; without one, it
				// only checks whether cached files still exist.
				if (audioService != null) {
					// Whether the service is playing this playlist
					boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

					// When the service plays another playlist, an empty item is compared, so no
					// row counts as the current item.
					AudioItem item = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					updated = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);

						if (listItem != null) {
							String uri = listItem.uri;
							boolean currentItem;

							currentItem = listItem.isSameAs(item);

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem;

								cacheItem = audioCacheService.getItem(uri);

								// A file the cache marks available is checked on disk; if storage
								// is unavailable or the file is missing, it is marked unavailable.
								if (cacheItem.available) {
									// The cache says the file is local; make sure it still exists.
									if (!(allowStorage && isCachedFileAvailable(cacheItem.fileName))) {
										audioCacheService.setAvailable(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (allowStorage && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}

									updated = true;
								}

								CacheItem.CacheStatus cacheStatus;

								cacheStatus = cacheItem.status;
								// Queued downloads start here once StorageUtils allows
								// downloading.
								if (allowQueue && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									// Start the queued download
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										audioCacheService.startDownload(listItem.uri, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!playingCurrent || !currentItem)) {
									// The item isn't being played any more
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									updated = true;
								}
							}

							if (playingCurrent && currentItem) {
								CacheItem.CacheStatus status;

								// Update the cached status from the player
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									// A stopped player leaves the current row's cache status as it
									// is.
									if (!audioService.isPaused()) {
										continue;
									}

									status = CacheItem.CacheStatus.PAUSED;
								}

								audioCacheService.setStatus(uri, status);
								updated = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					updated = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem;

								cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.available) {
									// The cache says the file is local; make sure it still exists.
									if (allowStorage && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}

									if (allowStorage && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}

								updated = true;
							}
						}
					}
				}
			}

			// The boolean is autoboxed into the Object result that onPostExecute casts back.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object taskResult) {
			Boolean updated = (Boolean) taskResult;

			// The list is redrawn only when a status changed and the task was not cancelled in the
			// meantime.
			if (!isCancelled() && updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Update the UI elements only if the service is playing this activity's
			// playlist
			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition;

					seekPosition = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				// Errors appear in the track title and are kept in statusText, so they survive
				// recreation.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True only when both references exist and the service holds the same playlist as this
	 * activity.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Static so the play request can be built without this activity's fields. The caller supplies
	 * the request code, while the nested load intent takes its own code from RequestCodes.next.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
			int index, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Besides the track index and player type, the play intent carries the playlist id, the
	 * manager's action prefix, an optional title and a PendingIntent that loads
	 * Podcast24922_playlist.json, which lets the service reload the playlist when it is not
	 * loaded.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent;
		// Generate an intent to play the track
		intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24922_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}

		// Lets the service reload the playlist if it is not loaded
		Intent loadIntent;

		loadIntent = Podcast24922_PlaylistManager.createLoadIntent(context,
				"Podcast24922_playlist.json");

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(),
						loadIntent, 0));

		return intent;
	}

	/**
	 * Negative positions are ignored, which includes RecyclerView's NO_POSITION of -1. The episode
	 * screen is launched through AdLoader.showInterstitial with an IntentLauncher, after the
	 * playlist has been passed through the static setter.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent;

		intent = new Intent(this, Podcast24922_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", position);

		Podcast24922_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Stores the text before looking up the view, so it is saved even while the view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * @param requestCode
	 *            1 for ringtone, 2 for notification sound, 3 for alarm sound;
	 *            also used as the permission request code.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		this.ringtoneType = requestCode;
		this.ringtoneTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog comes first. Its OK button
			// requests the permission using ringtoneType as the request code, while cancel and the
			// negative button drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before requesting it
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Podcast24922.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							// Cancel
							ringtoneType = -1;
							ringtoneTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						ringtoneType = -1;
						ringtoneTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				// The result arrives in onRequestPermissionsResult, where request code 2, for
				// example, maps to TYPE_NOTIFICATION.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted. Set the ringtone.
			switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			this.ringtoneType = -1;
			this.ringtoneTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 (Build.VERSION_CODES.M) apps may write system settings without asking, so this
	 * returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * After an explanatory dialog, OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult resumes the pending request from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.ringtoneType = requestCode;
		this.ringtoneTrackIndex = index;

		// Explain why the permission is needed before opening the system settings
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
					startActivityForResult(intent, 50);
					break;
				}

				case Dialog.BUTTON_NEGATIVE:
				default:
					// Cancel
					ringtoneType = -1;
					ringtoneTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				ringtoneType = -1;
				ringtoneTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
	 * then phone capability, which is required only for TYPE_RINGTONE. A device without telephony
	 * can still set a notification or alarm sound. The actual copy is done by SetRingtoneService.
	 */
	private void setRingtone(int index, int podcastRingtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					// A live stream can't be used as a ringtone
					if (!item.type.isLiveStream()) {
						// Ringtones need a device that can make calls
						if (isPhoneCapable() || podcastRingtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent;

							intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);

							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
									podcastRingtoneType);

							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						String action;

						action = getRingtoneTypeName(podcastRingtoneType);

						String message = getString(R.string.unable_to_set_live_stream, action);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String action;

			action = getRingtoneTypeName(podcastRingtoneType);

			String message = getString(R.string.unable_to_set_no_external_storage, action);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int podcastRingtoneType) {
		int resId;

		switch (podcastRingtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + podcastRingtoneType);
		}

		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE is treated as unable to
	 * take calls.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
	 */
	private static boolean isStorageMounted() {
		String state;
		boolean mounted;

		state = Environment.getExternalStorageState();

		mounted = Environment.MEDIA_MOUNTED.equals(state);

		return mounted;
	}

}
