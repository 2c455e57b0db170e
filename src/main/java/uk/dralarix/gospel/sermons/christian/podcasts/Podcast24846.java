/*
 * Runs the podcast episode list screen: it holds a Playlist, shows it in a RecyclerView and lets
 * the user play, stream, download, rewind, delete and share episodes. It binds to an audio player
 * service and an audio cache service in onStart and releases them in onStop, and listens for local
 * broadcasts from both services and from a playlist manager service. On creation the playlist is
 * either built at once from resource arrays or requested from the playlist manager (load first,
 * expand if nothing is saved), and the answer arrives in PlaylistManagerReceiver, which installs
 * it, syncs it into the player service and redraws the list. A background CacheSyncTask reconciles
 * each item's cache status with the stored files and the player's state whenever a service
 * connects or a cache file finishes loading.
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

public class Podcast24846 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    // Permission request codes, one per sound type
    private final static int PERMISSION_SET_RINGTONE = 1;
    private final static int PERMISSION_SET_NOTIFICATION = 2;
    private final static int PERMISSION_SET_ALARM = 3;

    /**
     * Per-screen cache file; after the shared "audio_cache.dat" is selected it is merged in, and a
     * LOADED broadcast naming either file triggers a cache resync.
     */
    private final static String	    cacheFileName = "Podcast24846_cache.dat";

    // Intent extras and saved instance state keys
    protected static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String CACHE_BROADCAST = "fromNotification";

    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRPT = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Static switch checked in onCreateItemContextMenu; while true, remote downloadable items can
     * offer the two download actions.
     */
    private static boolean cacheEnabled = true;

    // Ad-related variables
    private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();

    // Service binding status
    private boolean  serviceBound;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind a second time
     * while the connection is pending; onStop clears it together with serviceBound.
     */
    private boolean  serviceBindRequested;

    // Player UI controls
	private String	    statusText;
	/**
	 * Passed to AppUtils.getAppName when building the fallback share text from the context menu or
	 * the share action.
	 */
	int                 lastClickedPosition = -1;
	/**
	 * Holds the sound type (PERMISSION_SET_* value) across the permission dialogs and callbacks;
	 * -1 means no request is pending, and every outcome path resets it to -1.
	 */
	private int	    pendingPermissionType = -1;
	private int	    pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
	private Toast       toast = null;
	private int lastSentPosition = -536870913;
	private int lastSentDuration = -536870913;
	/**
	 * These three flags gate context menu groups 1 to 3 in onContextItemSelected; while a flag is
	 * false its group does nothing.
	 */
	private boolean	    canSetRingtone = false;
	private boolean	    canSetNotificationSound = false;
	private boolean	    canSetAlarmSound = false;
	private boolean     shareEnabled = true;
	private boolean	    showShareAction = true;
	/**
	 * Flipped on every titleBlinker tick so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean titleVisible = false;

	/**
	 * Tracks the last position reported through onPositionChanged; -1 reports leave it unchanged.
	 */
	int selectedPosition;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls only when the
	 * activity is recreated for a configuration change, and cleared again in onPause.
	 */
	private boolean configurationChanging;
	private MenuItem refreshMenuItem;
	/**
	 * True means a spinner start is owed: startRefreshProgress was asked to spin before the
	 * refresh menu item existed, so onCreateOptionsMenu starts it once the item is found; it is
	 * also saved and restored across recreation.
	 */
	private boolean refreshProgressShowing;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and restored from saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the resource arrays describe a playlist that the playlist manager must expand; it
	 * decides between load/expand and a direct build in onCreate, and enables saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the player service are available;
	 * refreshEpisodeList and the player connection consume it and reset it to false.
	 */
	private boolean playFirstTrackPending;

	// Handle track information dialogs
	private final Handler mainHandler = new Handler();
	/**
	 * The running metadata fetch for dialog 3; cancelled when that dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose metadata is being fetched; it is saved as a Parcelable so a recreated activity
	 * knows a fetch was in progress, and it is cleared once the result is delivered or the fetch
	 * fails.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The trackInfo* strings are filled by applyTrackInfo, drawn by onPrepareDialog for dialog 2
	 * and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with an item URI in isNewErrorHtml; volatile because fetch callbacks may read it
	 * from a worker thread.
	 */
	volatile String	lastErrorHtml;
	/**
	 * True while dialog 2 is up; its OK and cancel handlers clear it, and onPrepareDialog fills
	 * the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description area, saved in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can find its child
     * views.
     */
    private View trackInfoView;

	// Save display rotation setting
	private int displayRotation = -1;
	/**
	 * May be swapped for the player service's own Playlist instance when both describe the same
	 * list, so the current index and state are shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;
	private AudioService audioService;
	private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Only the most recently started sync task is kept here, and it is the one onStop cancels.
     */
    private Podcast24846.CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Track index from the AUTO_PLAY_TRACK extra, -1 for none; it is used once by
	 * refreshEpisodeList or the player connection and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private Podcast24846.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Connection to the audio player service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Once the player binds: if the service already has a non-empty playlist equal to ours,
		// its instance is adopted; if it has none or an empty one, ours is handed over; a
		// different non-empty list in the service is left alone. After that the cache resync
		// starts and any pending auto-play is performed.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance keeps the service's current index and
					// playback state, which a copy would lose.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already plays this playlist, so take over its state
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(showsCacheStatus());
						PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Player type 2 is the same value that every PLAYER_TYPE extra in this
					// activity carries.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(showsCacheStatus());
				}
				// Runs even when the service keeps another playlist, so PLAYING and STREAMING
				// marks on our items can be reset to STOPPED.
				startCacheSync(Podcast24846.this);
				// An explicit index from the launching intent takes precedence over the play-first
				// request, and the play-first request is cleared in both branches.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstTrackPending = false;
				} else if (playFirstTrackPending) {
					playTrack(0);
					playFirstTrackPending = false;
				}
			}
			// Makes onPrepareOptionsMenu run again so the go-to-current-track item reflects the
			// new binding.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The shared cache is selected before this screen's file is merged into it, and the
		// adapter is given the cache so rows can show download state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge(cacheFileName);
			// The player is switched to active only when it is playing this very playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			// Each connection starts a fresh sync, since cache statuses may have changed while the
			// activity was unbound.
			startCacheSync(Podcast24846.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The adapter is detached from the cache so rows stop asking the disconnected service
			// for status.
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	// Toggles the current time view on and off
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				// The current state is applied first and then flipped, so consecutive ticks
				// alternate.
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls the player's position; the runnable reposts itself every 1000 ms only while
			// isPlaying() is true, so polling stops on its own after pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is known: the bar gets -1 and the label falls
					// back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(Podcast24846.this, formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime(Podcast24846.this, "0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast24846.this.progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};

	/**
	 * Callback from the base activity; -1 is ignored so the last real selection survives.
	 */
	@Override
    protected void onPositionChanged(int position, int offset)
	{
		if (position != -1)
			selectedPosition = position;
	}

	/**
	 * Collapses the action view to stop the spinner and clears any owed start.
	 */
	private void stopRefreshProgress()
	{
	    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    refreshProgressShowing = false;
	}

	/**
	 * The spinner lives in the refresh item's action view, which exists only after
	 * onCreateOptionsMenu has run.
	 */
	private void startRefreshProgress()
	{
		boolean showWhenReady;
		// With the item present the spinner starts now and the owed-start flag is cleared;
		// otherwise the flag is set so onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showWhenReady = false;
		} else {
			// Menu item not created yet; start once it is
			showWhenReady = true;
		}
		refreshProgressShowing = showWhenReady;
	}

	/**
	 * Saves the playlist to "Podcast24846_playlist.json" through the playlist manager service.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.action.SAVE", null, this, Podcast24846_PlaylistManager.class);
		saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24846_playlist.json");
		// The playlist goes into the manager's static slot before the service starts, because the
		// SAVE intent carries only the file name.
		Podcast24846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Callers give each call its own requestCode; PendingIntent matching ignores extras, so with a
	 * repeated code and flags 0 the existing PendingIntent and its old track index would be
	 * returned instead.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds the PLAY command for the player service: track index, player type 2, the playlist id
	 * when a playlist is given, the manager's action prefix, the title when non-empty, and a
	 * PendingIntent for loading the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24846_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        // Wrapped with a fresh code from RequestCodes.next() so this inner PendingIntent is not
        // confused with one made for another track.
        Intent loadIntent = Podcast24846_PlaylistManager.createLoadIntent(context, "Podcast24846_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for an item. Example: title "Ep 1", album "A", artist "B" and a date
     * give "Ep 1 (A, B, <formatted date>) <uri>"; with only a date it gives "Ep 1 (<formatted
     * date>) <uri>". Without a title the description is just the URI, or empty, and in every case
     * the result is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of album, artist or date is
				// non-empty, so a bare title yields "Ep 1 <uri>".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
					}
					title += ")";
				}
				// The title is non-empty here, so a single space always separates the text from
				// the URI.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				description = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

    /**
     * Asks the playlist manager service to restore the saved playlist file; maxAge is passed
     * through in milliseconds, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
	{
		// Start service to restore previous state
		Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.action.LOAD", null, this, Podcast24846_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24846_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this).setMessage(message)
		       .setPositiveButton(android.R.string.ok, onClick)
		       .setNegativeButton(android.R.string.cancel, onClick)
		       .setOnCancelListener(onCancel)
		       .create().show();
	}

    /**
     * Called with the fetch result; the task state is cleared right away, while the dialog work is
     * posted to mainHandler because the callback may not be on the UI thread.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo)
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		// Order inside the runnable: remove the progress dialog, store the fields, reset the
		// scroll to the top, then show dialog 2, so onPrepareDialog sees the new values.
		if (mainHandler != null) {
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					applyTrackInfo(Podcast24846.this, trackInfoItem, trackInfo);
					Podcast24846.this.trackInfoScrollY = 0;
					Podcast24846.this.showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(trackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields. With metadata, the title becomes the item title, two line
	 * separators and the stream's song title (just the item title if the song title is empty), and
	 * the stream text lists online status, current/unique listeners, peak, maximum and bitrate on
	 * five lines. Artist, album and year are always blanked, so onPrepareDialog hides those
	 * sections.
	 */
	static void applyTrackInfo(Podcast24846 activity, AudioItem item, TrackInfo2 trackInfo)
	{
		String shoutcast;
		// Compares against the TrackInfo2.empty() instance by reference, so only that exact
		// instance counts as having no metadata.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			activity.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(activity.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(activity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(separator)
					.append(activity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(separator)
					.append(activity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(separator)
					.append(activity.getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
		} else {
			activity.trackInfoTitle = item.title;
			shoutcast = "";
		}
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * True for any non-null string that differs from lastErrorHtml; when lastErrorHtml is null,
	 * every non-null URI counts as new.
	 */
	private boolean isNewErrorHtml(String html)
	{
		return html != null && !html.equals(lastErrorHtml);
	}

	// True if the cached file for this filename exists in the cache folder
	static boolean isCachedFilePresent(Podcast24846 activity, String filename)
	{
		AudioCacheService cacheService = activity.cacheService;
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Delegates to TimeFormatter, which gives the text for the seek position label.
	 */
	static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Static bridge the fetch listeners use to hand a result back to this activity.
	 */
	static void deliverTrackInfo(Podcast24846 activity, AudioItem item, TrackInfo2 trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}

	// Give the audio service the given playlist, keeping its current track if it plays the same list
	static void syncPlaylist(Podcast24846 activity, Playlist playlist)
	{
		// Does nothing unless the player service is bound and a playlist is given.
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Runs when the service's list does not match this activity's playlist field but
				// describes the same playlist: the service's current track is located in the new
				// list. Example: the service is on index 3 playing item X, and the new list has X
				// at index 5; the check at index 3 fails, indexOf finds 5 and the new list's
				// current index becomes 5.
				if (!servicePlaylist.matches((Object) activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept only if the new list has the same item there;
					// otherwise the search uses the item itself and then its URI, and -1 results
					// when the service has no current item.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playlist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the list leaves the new playlist's current
					// index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the rows show the real state; when the
				// service's list does not describe the same playlist, the method has already
				// returned and the service keeps its own list.
				playlist.playbackState = activity.audioService.getState();
			}
			// Reached both after the state copy and when the service has no playlist at all, which
			// then simply receives this one.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 2;
		}
	}

	/**
	 * Finds the label lazily and caches it; nothing is done if the layout lacks the view.
	 */
	static void setCurrentTime(Podcast24846 activity, String text)
	{
		if (activity.currentTimeView == null)
			activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
		if (activity.currentTimeView != null)
			activity.currentTimeView.setText(text);
	}

	static boolean isSeekBarShown()
	{
		return false;
	}

	static boolean isNowPlayingShown()
	{
		return false;
	}

	/**
	 * Fixed switches for this screen; showsCacheStatus is the value handed to the player service's
	 * setActive when its playlist is taken over or handed over on connection.
	 */
	static boolean showsCacheStatus()
	{
		return true;
	}

	/**
	 * Applied to every playlist that arrives loaded or expanded, replacing whatever repeat mode it
	 * carried.
	 */
	static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Builds a new task on each call; AsyncTask.execute on current platforms runs tasks one after
	 * another on a serial executor, so overlapping requests queue up rather than run in parallel.
	 */
	static void startCacheSync(Podcast24846 activity)
	{
		activity.cacheSyncTask = activity.new CacheSyncTask();
		if (activity.cacheSyncTask != null)
			activity.cacheSyncTask.execute();
	}

	static boolean isPlaylistTitleShown()
	{
		return false;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
	 * it afterwards; the answer comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24846_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24846/podcast_playlist_407387_214224_24846";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846_Episode";
		// The expander's built playlist is placed in the manager's static slot before the service
		// starts, since the intent carries only resource ids and flags.
		Podcast24846_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24846_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24846_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24846_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24846_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24846_playlist.json");
		// Starts the spinner after the request has been sent, or marks it as owed when the menu
		// item does not exist yet.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list view and performs any pending auto-play once both the
	 * playlist and the player service exist; without the service the pending index and flag are
	 * kept for onServiceConnected.
	 */
	private void refreshEpisodeList()
	{
		if (episodeList == null)
			return;
		// The adapter is created once; later calls only swap the playlist and, when bound, the
		// cache.
		if (episodeList.getAdapter() == null) {
			episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24846));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}
		// Scrolls back to the row stored by saveListPosition.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts when the player is stopped, or
				// when it is paused on a different playlist; a pause on this playlist is not
				// overridden.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else {
				// Without an auto-play request or a pending play-first request, nothing more is
				// needed.
				if (!playFirstTrackPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			playFirstTrackPending = false;
		}
	}

	/**
	 * Yields SEQUENTIAL, which is applied to every playlist this activity builds, loads or
	 * expands.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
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

	/**
	 * Reads "listIndex" from this activity's private preferences, defaulting to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's playback state and current
	 * track.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty, so 0 is
			// stored instead.
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before the activity
					// can be killed after onPause.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist and persists its name under
	 * REPEAT_MODE in a shared preferences file; a toast is shown only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			// A single Toast is reused, so rapid taps replace its text instead of queueing several
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * True when the bound player holds this same playlist, whether or not it is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so it counts as granted.
	 */
	private boolean hasWriteSettingsPermission()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * statusText is kept so onSaveInstanceState can restore the label after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Second step of setting a sound, after write-settings is granted: it needs storage write
	 * access as well. Without it, a rationale dialog or a direct request is shown and the work
	 * resumes in onRequestPermissionsResult; with it, the sound is set now.
	 */
	private void setSoundAfterPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		// The permission request code is the sound type itself (1 to 3), which is how
		// onRequestPermissionsResult maps the answer back to a sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the pending type when the button is pressed rather
										// than capturing the argument, so the request code matches
										// the stored state.
										ActivityCompat.requestPermissions(Podcast24846.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingPermissionType);
			return;
		}
		// When storage access is already granted, acts at once on the stored type and position and
		// then clears them.
		switch (pendingPermissionType) {
			case PERMISSION_SET_RINGTONE:
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_SET_NOTIFICATION:
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_SET_ALARM:
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// Cleared after acting, so a later callback does not repeat the action.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Opens the system screen that grants this package the right to modify system settings; the
	 * result comes back to onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The settings screen is addressed to this package through its
								// package: URI.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, 50);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				}
		);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is valid
	 * and holds an item, the item is not a live stream, and a ringtone is not requested on a
	 * device without telephony; each failure shows its own toast. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int type)
	{
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams have no fixed file, so they cannot be used as a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type is refused without telephony; notification and
						// alarm sounds still go ahead.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types
	 * passed in by this activity.
	 */
	private String getSoundTypeName(int type)
	{
		int name_id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name_id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name_id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				name_id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(name_id);
	}

	/**
	 * Makes position the playlist's current index and, if the adapter has an item there and the
	 * player is bound, sends PLAY for that index and binds if needed. Nothing is sent while the
	 * player is unbound, though the index is still moved.
	 */
	private void playTrack(int position)
	{
		// The index is set before the adapter lookup and before the playlist is handed to the
		// service, so the service starts on this track.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
			// Resumes from the position the cache service has stored for this URI; a negative
			// value means none is stored, and the track then starts from the start.
			if (cacheService != null) {
				int lastSeekPosition = cacheService.getProgress(item.uri);
				if (lastSeekPosition >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", lastSeekPosition);
				}
			}
			startService(intent);
			// Dropped so setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds a row's context menu; each entry's item id is the row position and its group id is
	 * the action code that onContextItemSelected switches on. Remote downloadable items with no
	 * local copy get download and stream actions, and all others get play, pause, stop, rewind and
	 * delete; share is added last when enabled.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// This branch needs the cache service, because every decision in it depends on the
				// item's cache status.
				if (item != null && item.isDownloadable() && !item.isLocalFile()
						&& !cacheService.hasLocalFile(item.uri)) {
					if (cacheEnabled) {
						String itemUri = item.uri;
						CacheItem.CacheStatus cacheStatus;
						// Example: status NONE gives download-and-play (11), download (12) and
						// stream (14); DOWNLOADING gives only cancel (13); STREAMING passes this
						// check but skips 11, so only 12 is added and 14 is not.
						boolean canDownload = cacheService != null
								&& (cacheStatus = cacheService.getStatus(itemUri)) != CacheItem.CacheStatus.QUEUED
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only while the download is actually running, not while it
					// is queued.
					String itemUri = item.uri;
					if (cacheService != null && cacheService.getStatus(itemUri) == CacheItem.CacheStatus.DOWNLOADING)
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheStatus itemStatus;
					boolean canStream = cacheService != null
							&& (itemStatus = cacheService.getStatus(itemUri)) != CacheItem.CacheStatus.STREAMING
							&& itemStatus != CacheItem.CacheStatus.DOWNLOADING
							&& itemStatus != CacheItem.CacheStatus.DOWNLOADED
							&& itemStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream)
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					// Pause, stop and rewind are offered only when this row is the current track
					// of the list the player holds.
					boolean showActions = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (showActions && audioService.isPlaying())
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					if (showActions && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					} else if (cacheService.getProgress(item.uri) > 0)	// Can rewind unplayed tracks
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				} else {
					// For local or non-downloadable items the stored playback state of the
					// playlist decides which actions appear, instead of asking the service.
					boolean showActions = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!showActions || playbackState != AudioService.PlaybackState.Playing)
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					if (showActions) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					} else if (item != null && cacheService.getProgress(item.uri) > 0)    // Can rewind unplayed tracks
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					if (item != null && cacheService.hasLocalFile(item.uri))
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
			// Share is appended to every valid row's menu when enabled, whichever branch ran
			// before it.
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
    protected boolean isHomeActivity() { return false; }

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() { return "Podcast"; }

	@Override
	protected String getActivityTitle() { return getString(R.string.Podcast24846_activity_title); }

	/**
	 * Whether ads show is decided by the shared static AdGate for this activity.
	 */
	@Override
	protected boolean shouldShowAds() { return adManager.isAllowed(this, "none"); }

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 is the write-settings screen; the permission is checked again instead of relying
	 * on resultCode, and on success the flow continues with the storage permission step.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == 50) {
			if (hasWriteSettingsPermission()) {
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
					setSoundAfterPermission(pendingPermissionType, pendingPermissionPosition);
			} else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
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
	 * Dispatches the player buttons by view id; play, pause and stop are sent to the player
	 * service only while it is bound, and repeat works without it.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes the playlist's current index, or index 0 when there is no
					// playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24846");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev) {
				// When the player holds this list, previous and next are sent to the service;
				// otherwise only the local cursor moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// new mode.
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

	/**
	 * The menu item id carries the row position and the group id carries the action code set in
	 * onCreateItemContextMenu; id -1 and unknown groups go to the base class.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int position = item.getItemId();
		if (position != -1) {
			// Groups 1 to 3 first need the write-settings permission; when it is missing, the
			// system screen is opened and the action resumes in onActivityResult.
			switch (item.getGroupId()) {
                case 1:    // Ringtone
                    if (canSetRingtone) {
                        if (hasWriteSettingsPermission())
                            setSoundAfterPermission(PERMISSION_SET_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                    break;

                case 2:    // Notification sound
                    if (canSetNotificationSound) {
                        if (hasWriteSettingsPermission())
                            setSoundAfterPermission(PERMISSION_SET_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                    break;

                case 3:    // Alarm sound
                    if (canSetAlarmSound) {
                        if (hasWriteSettingsPermission())
                            setSoundAfterPermission(PERMISSION_SET_ALARM, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    }
                    break;

                // Share sends plain text describing the selected item to any app that handles
                // ACTION_SEND.
                case 4:    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = describeTrack(selectedItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, lastClickedPosition));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Group 6 opens the progress dialog 3, and onPrepareDialog then starts the
                // metadata fetch for the stored item.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play: the cache service downloads the file and fires the play
                // PendingIntent when done; when the cache service is not bound, the same request
                // is sent as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent, and its track index,
                            // separate from ones made for other rows.
                            int requestCode = RequestCodes.next();
                            PendingIntent piPlay = buildPlayPendingIntent(this, playlist, position, cachedItem.title, requestCode);
                            if (piPlay != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(cachedItem.uri, false, true, piPlay);
                                } else {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", cachedItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", piPlay);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24846");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with autoplay off; the call is made directly when bound,
                // otherwise through a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cachedItem.uri, false);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", cachedItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection is ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null)
                            cacheService.cancelDownload(cachedItem.uri);
                    }
                    break;

                // Stream (14) and play (15) share one path, since playTrack decides between a
                // cached file and the network.
                case 14:
                case 15:
                    playTrack(position);
                    Analytics.logEvent("Podcast", "Play", "Podcast24846");
                    break;

                // Pause and stop act only when the row is the current track of the list the player
                // holds, the same condition under which they were offered.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind: for the player's current track it seeks to 0 and clears the stored
                // progress; for any other track only the stored progress is reset, so the next
                // play starts at 0.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the downloaded copy, directly when the cache service is bound and
                // otherwise through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cachedItem.uri);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", cachedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups are handed to the base class.
                default:
                    result = super.onContextItemSelected(item);
                    break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets up the list view, restores saved state, reads the auto-play extra and then chooses a
	 * playlist source. If the playlist manager is already loading or expanding, no new request is
	 * made; an expandable playlist is loaded from the saved file; otherwise it is built at once
	 * from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24846_activity_title);
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

    	// Becomes true when a metadata fetch was in progress before recreation, which changes the
    	// load age below.
    	boolean trackInfoRefreshed = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(Podcast24846.SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(Podcast24846.LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(Podcast24846.GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				trackInfoRefreshed = true;
			trackInfoTitle = savedInstanceState.getString(Podcast24846.TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Podcast24846.TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Podcast24846.TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Podcast24846.TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Podcast24846.TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Podcast24846.TRACK_INFO_DESCRPT);
			trackInfoScrollY = savedInstanceState.getInt(Podcast24846.TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(Podcast24846.STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressShowing = savedInstanceState.getBoolean(Podcast24846.START_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(Podcast24846.NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(Podcast24846.PLAYLIST_IS_EXPANDABLE);
        }

		// An absent AUTO_PLAY_TRACK extra gives -1, meaning no auto-play.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(CACHE_BROADCAST, false);
		}
		// Play-first is off here; onServiceConnected and refreshEpisodeList still honour
		// autoPlayTrackIndex.
		playFirstTrackPending = false;

        // A request already under way will broadcast its result, so only the spinner is restarted,
        // and only for an expansion; expandability is recomputed only on a fresh start, since
        // otherwise it came from saved state.
        if (Podcast24846_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24846_track_types, R.array.Podcast24846_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast24846_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Expandable playlists go through the playlist manager, and a missing saved file leads
            // to an expansion from PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24846_track_types, R.array.Podcast24846_track_files);
            if (playlistExpandable) {
                long maxAge = 0L;
                refreshNeeded = true;
                // maxAge stays 0 while track info is shown or being fetched; otherwise it is
                // 24*60*60*1000 = 86,400,000 ms.
                if (!showingTrackInfo && !trackInfoRefreshed)
                    maxAge = 24*60*60*1000L;		// 1 day
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built straight from the resource arrays, so the
                // list is filled without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24846/podcast_playlist_407387_214224_24846";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24846_track_files,
                        R.array.Podcast24846_track_titles, R.array.Podcast24846_track_descriptions,
                        R.array.Podcast24846_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846_Episode";
                playlist = resourceExpander.build();
                refreshEpisodeList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Stores the display rotation at creation.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();
	}

	/**
	 * Two managed dialogs: 2 shows track details and 3 is the progress spinner shown while
	 * metadata is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) {
			case 2:    // Track info
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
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
						}).create();
				break;

			// Cancelling stops the fetch and removes the dialog, so onCreateDialog builds a fresh
			// one next time.
			case 3:    // Fetching track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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

	/**
	 * Inflates the options menu, shows share as an action when enabled, and keeps the refresh item
	 * only when a refresh is needed, starting the spinner if a start is owed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			// Use share action button
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If playlist is expanding or loading, start the refresh menu action
		// icon spinning once it is available, otherwise remove/hide it.
		if (refreshNeeded) {
			// This is the first point where the refresh item exists, so an owed spinner start can
			// happen here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShowing) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's createOptionsMenu builds the rest of the menu and supplies the return
		// value.
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any metadata fetch and drops the player reference before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; an item counts as handled only when its branch set handled, and
	 * everything else falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the episode screen for the player's current track, but only when the player
			// holds this list and an index is set; otherwise a toast says there is none.
			case R.id.goto_current_track: {
				handled = true;
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();
					if (samePlaylist && position != -1) {
						Intent intent = new Intent(this, Podcast24846_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", position);
						Podcast24846_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.preferences:
				handled = true;
				{
					Intent prefsIntent = new Intent(this, PodcastPreferences.class);
					startActivity(prefsIntent);
					break;
				}

			// The scroll position is saved first so the list can return to it after the expanded
			// playlist arrives.
			case R.id.refresh:// Reload the playlist
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24846");
				handled = true;
				break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

			// Share text priority: the active player's now-playing text plus the current item's
			// URI, then a description of the playlist's current item, then the app name.
			case R.id.share:
			{
				handled = true;
				String shareText = "";
				// The player's no-track placeholder text is not treated as a real title.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Player isn't currently playing
					shareText = describeTrack(playlist.getCurrentItem());
				}
				// Falls back to the app name when neither the player nor the playlist produced
				// text.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, lastClickedPosition));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
		return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Saving here lets restoreListPosition return to the same row after recreation or a refresh.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * Dialog 2 is filled from the stored fields; dialog 3 starts the metadata fetch that fits the
	 * pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:    // Track info
				// Each section's heading, divider line and text are shown only when its value is
				// non-empty, otherwise set to GONE; a missing title is shown as
				// R.string.track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling earlier would have no content height to move within.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the vertical scroll position
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			// Choice of fetcher: a live stream uses Downloader when its URI differs from
			// lastErrorHtml and otherwise gets empty info straight away; an asset uses
			// AssetInfoTask on its file descriptor; anything else uses RemoteInfoTask on its URI.
			case 3:    // Fetching track info
				final AudioItem trackInfoItem = pendingTrackInfoItem;
				if (trackInfoItem != null) {
					// Live streams are queried over the network for stream metadata rather than
					// read as files.
					if (trackInfoItem.type.isLiveStream()) {
						if (isNewErrorHtml(trackInfoItem.uri)) {
							pendingTrackInfoItem = trackInfoItem;
							TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo)
								{
									deliverTrackInfo(Podcast24846.this, trackInfoItem, trackInfo);
								}
							};
							Downloader downloader = new Downloader(streamListener);
							trackInfoTask = downloader;
							downloader.execute(trackInfoItem.uri);
							return;
						}
						// Shows the dialog with TrackInfo2.empty(), so only the title and
						// description appear.
						showTrackInfo(trackInfoItem, TrackInfo2.empty());
						return;
					}
					pendingTrackInfoItem = trackInfoItem;
					TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo)
						{
							deliverTrackInfo(Podcast24846.this, trackInfoItem, trackInfo);
						}
					};
					// Assets are opened from the APK's assets, inside the playlist folder when it
					// is set.
					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String trackUrl = trackInfoItem.uri;
							String trackFolder = playlist != null ? playlist.folder : null;
							// Example: folder "f" and URI "t.mp3" give "f/t.mp3"; a null or empty
							// folder gives "t.mp3".
							String assetPath = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + trackUrl : trackUrl;
							assetTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										String title = trackInfoItem.title;
										if (title == null || title.length() == 0)
											title = trackInfoItem.uri;
										Toast.makeText(Podcast24846.this, getString(R.string.unable_to_get_track_metadata, title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						return;
					}
					// Any other item is fetched remotely by URI; every branch returns so the
					// no-item fallback below is not reached.
					RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(trackInfoItem.uri);
					return;
				}
				// Reached when no item is pending, for example after recreation with nothing
				// saved; the progress dialog is dismissed with an error toast.
				if (mainHandler != null) {
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Podcast24846.this, R.string.unable_to_get_selected_track_metadata, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;

			default:
				break;
		}
	}

	/**
	 * The go-to-current-track item is visible only when the player holds this list and a current
	 * index exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean showActions = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			int position = playlist != null ? playlist.getCurrentIndex() : -1;
			gotoItem.setVisible(showActions && position != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types set in setSoundAfterPermission; the action runs
	 * only when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every outcome, including codes handed to the base
		// class.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * On returning to an expandable playlist, the manager's stored status decides whether to
	 * expand again (EXPANDED) or reload the saved file if older than a day (SAVED); any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
    	super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			// The status is read from the playlist manager, which records how far the last request
			// got.
			PlaylistStatus status = Podcast24846_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Reload for update
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000L);	// 1 day (for reload if more than 24 hours old)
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

	/**
	 * Marks the coming recreation as a configuration change before the base class supplies the
	 * retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, the fetch in progress, the spinner and refresh flags and the
	 * status text so onCreate can rebuild the screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(Podcast24846.GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		savedInstanceState.putString(Podcast24846.LAST_BAD_HTML, lastErrorHtml);
		savedInstanceState.putBoolean(Podcast24846.SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(Podcast24846.TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(Podcast24846.TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(Podcast24846.TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(Podcast24846.TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(Podcast24846.TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(Podcast24846.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(Podcast24846.TRACK_INFO_DESCRPT, trackInfoDescription);

		savedInstanceState.putBoolean(Podcast24846.START_PROGRESS, refreshProgressShowing);
		savedInstanceState.putBoolean(Podcast24846.NEED_REFRESH, refreshNeeded);
		savedInstanceState.putBoolean(Podcast24846.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(Podcast24846.STATUS_TEXT, statusText);
	}

	/**
	 * Reads the play mode, binds both services unless a bind is bound or pending, and registers
	 * the four local receivers, each only if it is not already registered.
	 */
	@Override
	public void onStart()
	{
    	super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
        // The player is only bound here, not started, with the START action and player type 2;
        // BIND_AUTO_CREATE creates it if needed.
        if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
        // The cache service is started as well as bound, and BIND_IMPORTANT raises its priority
        // while this activity is bound to it.
        if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
            // When still bound from before, the cache files are reselected and merged again, since
            // they may have changed while the activity was stopped.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(cacheFileName);
        }
		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
		// reach them.
		if (cacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
    }

	/**
	 * Reverses onStart: saves the playlist when allowed, cancels the sync task, unbinds both
	 * services, saves the cache, unregisters every receiver and drops cached views.
	 */
	@Override
   	public void onStop()
	{
    	super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes of the playlist
		// file do not overlap.
		if (playlistExpandable && !Podcast24846_PlaylistManager.isSavingOrExpanding(this)) {
			// Save playlist if we're not already saving or expanding.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter is detached from the cache before the unbind, so rows do not query a
		// released service.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) episodeList.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCache((CacheSnapshot) null);
		}
		// Runs before cacheService is set to null below, so the bound instance can be handed over
		// for saving.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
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
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Opens the episode screen for the tapped row; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
        Intent intent = new Intent( this, Podcast24846_Episode.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist travels through the manager's static slot because only the index is put in
        // the intent; the launch goes through AdLoader, which may show an interstitial first.
        Podcast24846_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results: loaded and expanded playlists are installed, a missing
	 * saved playlist triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the player is bound and has
				// no list or the same list as before.
				boolean playIfNewer = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playIfNewer = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The result is read from the manager's static slot rather than from the
				// broadcast.
				Playlist loadedPlaylist = Podcast24846_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Podcast24846.this, playlist);
					refreshEpisodeList();
					// Saved at once so the file holds the playlist with the repeat and shuffle
					// modes just applied.
					savePlaylist();
					if (playIfNewer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
                    supportInvalidateOptionsMenu();
                }
				return;
			}
			// No saved playlist was loaded, so one is built by expansion.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved yet, so build the playlist
				expandPlaylist();
				return;
			}
			// Same as the loaded case but without saving, since the expansion was sent with
			// SAVE_AFTER_EXPANDING; the spinner is stopped whether or not a playlist came back.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playIfNewer = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playIfNewer = false;
                }
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24846_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Podcast24846.this, playlist);
					refreshEpisodeList();
					// When the player held this list before, it is given the new instance
					// directly, after syncPlaylist has copied the current index and state.
					if (playIfNewer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
				return;
			}
			// PLAYLIST_SAVED needs no action; only ERROR is handled further.
			if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// The status extra must be a PlaylistStatus constant name, since Enum.valueOf
					// throws IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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
	 * Handles cache service broadcasts: status changes redraw the list, deletions of this
	 * playlist's files show a toast, and loads of the relevant cache files start a resync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Any status change redraws the whole list, since the broadcast is not tied to a
			// single row here.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Cache status has changed, so refresh the whole list
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String cachedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (cachedUri != null && cachedUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(cachedUri);
				}
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted URI belongs to this playlist.
				String cachedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (cachedUri != null && cachedUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(cachedUri) != -1) {
					Toast.makeText(Podcast24846.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the shared cache file or this screen's file triggers a resync and redraw.
				String loadedFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (loadedFileName != null &&
						(loadedFileName.equals("audio_cache.dat") || loadedFileName.equals(Podcast24846.cacheFileName))) {
					startCacheSync(Podcast24846.this);
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
					}
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				// The message from the cache service is shown as is; an empty one is ignored.
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast24846.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles player broadcasts, but only while the player holds this playlist, so events from
	 * another list do not touch these rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action is ignored unless this playlist is the one the player holds.
			if (!isCurrentPlaylistPlaying())
                return;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and the time label only when the seek bar has
				// been set.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(Podcast24846.this, formatTime(seekPosition));
					return;
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Player errors replace the track title, which also stores them for saving in
				// statusText.
				String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Brings the cache status of every playlist item in line with the player and the stored files
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask() {}

		/**
		 * Runs on a worker thread and reads the activity's playlist and services directly. Each
		 * cached item's availability is checked against the file on storage; with the player
		 * bound, queued downloads are restarted when allowed, stale PLAYING/STREAMING marks become
		 * STOPPED, and the current track's mark follows the player. The result is true when
		 * anything changed.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			AudioCacheService cacheService = Podcast24846.this.cacheService;
			boolean syncRequired = false;

			Playlist currentPlaylist = Podcast24846.this.playlist;
			if (currentPlaylist != null && cacheService != null) {
				// The download flag is read once, before the loop, and applies to every queued
				// item.
				boolean sdcardAvailable = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = Podcast24846.this.playlist.isSamePlaylist(audioService.getPlaylist());
					// sameTrack is only used together with samePlaylist, so when the lists differ
					// the current-track branch below is skipped.
					AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int n = Podcast24846.this.playlist.size();
					syncRequired = false;
					// The loop checks isCancelled on each pass, so cancelling in onStop stops it
					// between items.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = Podcast24846.this.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean sameTrack = item.isSameAs(audioItem);
							// Example: an item marked available whose file was deleted becomes
							// unavailable and the list is redrawn; a DOWNLOADED item whose file is
							// present becomes available again, and one whose file is gone falls
							// back to NONE.
							if (cacheService.isCached(itemUri)) {
								CacheItem cacheItem = cacheService.getItem(itemUri);
								if (cacheItem.available) {
									if (!(sdcardAvailable && isCachedFilePresent(Podcast24846.this, cacheItem.fileName))) {
										cacheService.setAvailable(itemUri, false);
										syncRequired = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A missing file or unavailable storage resets the item to
									// NONE, so the row no longer claims a download.
									if (sdcardAvailable && isCachedFilePresent(Podcast24846.this, cacheItem.fileName)) {
										cacheService.setAvailable(itemUri, true);
									} else {
										cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
									}
									syncRequired = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Only queued items that are downloadable and not live streams are
								// restarted.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									// Restart queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!samePlaylist || !sameTrack)) {
									// A PLAYING or STREAMING mark on any item other than the
									// player's current track is out of date.
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
									syncRequired = true;
								}
							}
							// The current track's mark follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged when stopped.
							if (samePlaylist && sameTrack) {
								AudioCacheService service;
								CacheItem.CacheStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service = cacheService;
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										service = cacheService;
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									// A stopped player leaves the current item's status alone and
									// skips to the next item.
									if (!audioService.isPaused()) {
										continue;
									}
									service = cacheService;
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								service.setStatus(itemUri, newStatus);
								syncRequired = true;
							}
						}
					}
				} else {
					// Without the player only availability is reconciled; items whose state
					// already matches the file skip to the next one without marking a change.
					int n = Podcast24846.this.playlist.size();
					syncRequired = false;
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = Podcast24846.this.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (cacheService.isCached(itemUri)) {
								CacheItem cacheItem = cacheService.getItem(itemUri);
								// An available item with its file present needs nothing; otherwise
								// it is marked unavailable.
								if (cacheItem.available) {
									if (sdcardAvailable && isCachedFilePresent(Podcast24846.this, cacheItem.fileName)) {
										continue;
									}
									cacheService.setAvailable(itemUri, false);
								} else {
									// Unavailable items are rechecked only when DOWNLOADED.
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (sdcardAvailable && isCachedFilePresent(Podcast24846.this, cacheItem.fileName)) {
										cacheService.setAvailable(itemUri, true);
									} else {
										cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
									}
								}
								syncRequired = true;
							}
						}
					}
				}
			}
			// Boxed as a Boolean for onPostExecute.
			return syncRequired;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread and redraws the list only when the task finished uncancelled and
		 * something changed.
		 */
		@Override
		protected void onPostExecute(Object syncRequired) {
			if (!isCancelled() && ((Boolean) syncRequired) && episodeList != null) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
