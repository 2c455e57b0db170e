/*
 * Shows a podcast's episode list in a RecyclerView, controls playback through a bound AudioService
 * and manages downloads through a bound AudioCacheService. The playlist is built straight from
 * resource arrays, or, when those arrays make it expandable, requested from
 * Podcast39689_PlaylistManager through started-service intents whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields are only usable
 * between those two calls. Context menu actions are identified by group id with the track index as
 * item id, and CacheSyncTask checks cache entries against files on disk and against the player's
 * state in the background.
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
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The activity is itself the click, context-menu and adapter listener, which is why refreshList
 * passes this three times to the PlaylistAdapter constructor.
 */
public class Podcast39689
		extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
	 * the download entries.
	 */
	private static boolean downloadsAllowed = true;
	/**
	 * Last text passed to showStatusText; it is written to the saved state and shown again in
	 * onCreate after recreation.
	 */
	private String statusText;
	/**
	 * Shared by all instances; shouldShowAds asks it with the key "none" each time ads are
	 * considered.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown on screen, replaced when the playlist manager reports a loaded or expanded
	 * list, or swapped for the service's own object when the player connection finds the same
	 * playlist, so both then share one index and state.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * The most recent cache sync; onStop cancels it and sets this to null.
	 */
	private Podcast39689.CacheSyncTask cacheTask;
	/**
	 * Obtained from the binder in playerConnection; null before binding and after onDestroy, so
	 * most uses test it first.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and cleared in onStop after unbinding, which is why the
	 * context menu code falls back to started-service intents when it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Non-null only when the options menu was built with needsRefresh set; the spinner is shown by
	 * expanding this item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a spinner was requested before the menu item existed; onCreateOptionsMenu
	 * starts it once the item is found, and it survives recreation in the saved state.
	 */
	private boolean refreshSpinning;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's description, restored by a posted scroll in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needsRefresh;
	/**
	 * Texts shown by the track info dialog; showTrackInfoDialog fills them and the saved state
	 * carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; onPrepareDialog for the progress dialog starts a fetch
	 * only when this is set.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream whose page could not be fetched; isNewHtml compares against it so the
	 * same uri is not fetched again and the dialog opens with empty info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * between loading through the manager and building locally, and whether onStop saves the list.
	 */
	private boolean playlistExpandable;

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast39689_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows them for this activity.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Besides the base class ads, a banner goes into the content layout's ad container.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request to start track 0 once both the list and the service are ready; onCreate sets it
	 * false, and refreshList and the player connection clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Keys for the saved instance state; each one written in onSaveInstanceState is read back in
	 * onCreate under the same key.
	 */
	private static final String SHOW_TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_URL = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
	private static final String RESTART_PROGRESS_SPINNING = "StartProgressWhenActionReady";
	private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * SharedPreferences keys written by saveScrollPosition; only the scroll index is read back, by
	 * restoreScrollPosition.
	 */
	private static final String SCROLL_POSITION = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Action strings the playlist manager service acts on; the activity only starts these intents
	 * and learns the outcome from broadcasts.
	 */
	private static final String SAVE_PLAYLIST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.SAVE";
	private static final String LOAD_PLAYLIST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.EXPAND";

	private static final String PLAYLIST_MANAGER_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TRACK_INDEX = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
	private static final String CACHE_DOWNLOAD_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD";

	/**
	 * Name of the saved playlist file, sent with every manager intent and with the load intent
	 * embedded in play intents.
	 */
	private static final String PLAYLIST_FILE = "Podcast39689_playlist.json";
	/**
	 * Cache file selected on cache connection; a LOADED broadcast for it or for the export file
	 * triggers a cache sync.
	 */
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	private static final String AUDIO_CACHE_EXPORT_FILE = "Podcast39689_cache.dat";

	private void savePlaylist() {
		// The playlist itself travels through the manager's static current-playlist slot rather
		// than the intent, so it must be stored there before the service starts.
		Intent loadIntent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Podcast39689_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILE);
		Podcast39689_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadIntent);
	}

	private void loadPlaylist(long checkCachedAge) {
		// Asks the manager to read the saved playlist if it is not older than checkCachedAge; the
		// answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
		// expand the playlist instead.
		Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Podcast39689_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILE);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", checkCachedAge);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		// Sends an empty template playlist with its path, source, modes and episode class through
		// the static slot, and lets the manager fill it from the four resource arrays and save it;
		// PLAYLIST_EXPANDED, or an ERROR whose status is ERROR_EXPANDING, stops the spinner
		// started below.
		Intent loadIntent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Podcast39689_PlaylistManager.class);
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.path = "Podcast39689/podcast_playlist_407387_214224_39689";
		pb.source = Playlist.PlaylistSource.MANUAL;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689_Episode";
		Playlist ex = pb.build();

		Podcast39689_PlaylistManager.setCurrentPlaylist(ex);

		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39689_track_files);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39689_track_titles);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39689_track_descriptions);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39689_track_types);
		loadIntent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILE);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshAnimation();
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The shuffle mode given to every playlist this activity builds or takes from the manager.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Builds "title (artist, album, date) uri" inside the listening_to string, leaving out empty
	 * parts; for example a title "Grace" with only an album "Sundays" gives "Grace (Sundays) uri".
	 * Without a title the text is just the uri, and with neither the format gets an empty string.
	 */
	private String describeNowPlaying(AudioItem playerItem) {
		String description = "";
		if (playerItem != null) {
			String title = playerItem.title;
			if (title != null && title.length() > 0) {
				String artist = playerItem.artist, album = playerItem.album, date = playerItem.date;
				boolean hasArtist = artist != null && artist.length() > 0,
						hasAlbum = album != null && album.length() > 0,
						hasDate = date != null && date.length() > 0;
				description = title;
				if (hasArtist || hasAlbum || hasDate) {
					description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date in the device's locale.
							Date theDate = DateParser.parse(date);
							description += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						description += album;
						if (hasDate) {
							Date theDate = DateParser.parse(date);
							description += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasDate) {
							Date theDate = DateParser.parse(date);
							description += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					description += ")";
				}
				// In this branch the description starts with a non-empty title, so a space always
				// separates it from the uri.
				if (description.length() > 0) {
					description += " ";
				}
				description += playerItem.uri;

			} else {
				String url = playerItem.uri;
				if (url != null && url.length() > 0) {
					description = playerItem.uri;
				}
			}

		}
		return getString(R.string.listening_to, description);
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// Callers pass a fresh request code, for example from RequestCodes.next(), because
		// PendingIntents that differ only in extras are treated as the same one and would
		// overwrite each other.
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// A PLAY intent for AudioService carrying the track index, player type 2, the playlist id
		// and the manager's action prefix, plus a pending intent that asks the manager to load
		// PLAYLIST_FILE.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39689_PlaylistManager.getActionPrefix());
		// The title extra is only added when it has text.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast39689_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else because onStart registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast39689_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// State is restored before the playlist is requested because the cache age chosen below
		// depends on showingTrackInfo and trackInfoItem.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_DIALOG);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_URL);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(RESTART_PROGRESS_SPINNING);
			needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent untypedIntent = getIntent();
		if (untypedIntent != null) {
			// A track index passed in by the caller; -1 means no autoplay, and refreshList or the
			// player connection resets it to -1 once used.
			autoPlayTrack = untypedIntent.getIntExtra("AutoPlayTrack", -1);
			untypedIntent.getBooleanExtra("fromNotification", false);
		}

		// Get start-up options...
		autoPlayFirst = false;

		// Create the playlist, unless the playlist manager is already loading it
		boolean managingPlaylist = Podcast39689_PlaylistManager.isLoadingOrExpanding(this);
		// When the manager is not already working on this playlist, the list is either requested
		// from it or built here; when it is, the result will arrive later as a broadcast.
		if (!managingPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39689_track_types, R.array.Podcast39689_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// A saved list up to one day old is accepted, while a pending track info request
				// passes 0 instead.
				long checkCachedAge = DateUtils.DAY_IN_MILLIS; // One day
				if (showingTrackInfo || trackInfoItem != null) {
					checkCachedAge = 0;
				}
				loadPlaylist(checkCachedAge);
			} else {
				// A list that needs no expanding is built synchronously from the resource arrays
				// and shown at once.
				Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
				pb.path = "Podcast39689/podcast_playlist_407387_214224_39689";
				pb = pb.fromResources(this, R.array.Podcast39689_track_files, R.array.Podcast39689_track_titles,
						R.array.Podcast39689_track_descriptions, R.array.Podcast39689_track_types);
				pb.source = Playlist.PlaylistSource.MANUAL;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689_Episode";
				playlist = pb.build();

				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start works out the flags again, whereas a
			// recreated activity keeps the values restored above; the spinner is restarted if an
			// expansion is under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39689_track_types, R.array.Podcast39689_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Podcast39689_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the base ad if necessary
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current screen rotation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Collapsing the action view ends the spinner; clearing the flag keeps
			// onCreateOptionsMenu from restarting it.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void startRefreshAnimation() {
		// With the menu item present the spinner starts at once and no request is kept; otherwise
		// the request is kept until onCreateOptionsMenu finds the item.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with the current playlist and cache service; later calls
		// only hand it the new playlist, and the cache only when one is bound.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39689);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}

		// Scroll is restored every time the list changes, from the index saved in preferences.
		restoreScrollPosition();
		// Autoplay needs both a playlist and a connected service; without them the request stays
		// pending for the player connection to handle.
		if (playlist != null && audioService != null) {
			// Autoplay only starts a track when the service is stopped or is paused on a
			// different list. It never interrupts playback already under way.
			if (autoPlayTrack >= 0) {
				// For example, autoPlayTrack 3 with the service paused on another list plays track
				// 3, while a service already playing this list is left alone; either way the
				// request is used up.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}

			} else {
				// Nothing pending, so autoPlayFirst is left as it is.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Defaults to the top of the list when no index has been saved.
			int index = sharedPreferences.getInt(SCROLL_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Position of the first fully visible row; -1, when no row is fully visible, is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(SCROLL_POSITION, listIndex);
					if (playlist != null) {
						// The playback state name and current index are stored too, but only the
						// scroll index is read back in this class.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the index is on disk before a refresh or
					// pause continues.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		boolean isHandled = false;
		// True only when the service is bound and holds the same playlist as the screen; prev,
		// next and AudioServiceReceiver depend on this test.
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				isHandled = true;
			}
		}
		return isHandled;
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, carrying over the
	 * service's current track and playback state when it plays the same list.
	 */
	private void syncWithServicePlaylist(Playlist current) {
		if (audioService != null && current != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The shown list is compared with the service's list before anything is handed
				// over.
				Playlist.prepare();
				// When the service holds an equivalent but distinct list, its current index is
				// carried over; if that index is -1 or points at a different item than the one
				// playing, the playing item is looked up by identity and then by uri, so after a
				// refresh that adds an episode at the top, playback position 5 becomes 6.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing some other playlist is left untouched, and the list is not
					// handed to it.
					if (!servicePlaylist.isSamePlaylist(current)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areSame(current.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newIndex = current.indexOf(serviceItem);
							if (newIndex == -1) {
								newIndex = current.indexOfUri(serviceItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// Only a valid index is applied, so -1 from a failed lookup leaves the new
					// list's own index.
					if (current.isValidIndex(newIndex)) {
						current.setCurrentIndex(newIndex);
					}
				}
				// The new list takes the service's playback state so rows show the right play or
				// pause status.
				current.playbackState = audioService.getState();
			}
			audioService.setPlaylist(current);
			audioService.playerType = 2;
		}
	}

	private void startCacheSync() {
		// A new task is made for each sync because an AsyncTask can only be executed once.
		cacheTask = new Podcast39689.CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}


	/*****************************
	 *
	 * Activity state functions
	 *
	 *****************************/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the system write-settings screen, the pending ringtone request
		// continues if the permission is now granted and is dropped otherwise.
		if (requestCode == MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected final void onPositionChanged(int state, int position) {
		// A state of -1 leaves restoredPosition unchanged.
		if (state != -1) {
			restoredPosition = state;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == null) {
			return;
		}

		int viewId = clickedView.getId();
		// Play hands the shown list to the service and plays its current index, or 0 without a
		// playlist, then logs a Play event.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra(EXTRA_PLAYER_TYPE, 2);
				startService(intent);

				Analytics.logEvent("Podcast", "Play", "Podcast39689");
			}

		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.prev) {
			// When the service is playing this list the step goes to the service; otherwise only
			// the list's own cursor moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode; without a playlist the cycle starts from OFF.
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

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes from the adapter are ignored.
		if (trackIndex < 0) {
			return;
		}
		// Opens the episode screen for the tapped track after any interstitial ad; the playlist
		// reaches it through the manager's static slot, and CLEAR_TOP reuses an episode screen
		// already in the back stack.
		Intent intent = new Intent(this, Podcast39689_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast39689_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}


	/***************************
	 *
	 * Menu functions
	 *
	 ***************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With showShareAction set, share is forced onto the action bar with its own icon;
		// otherwise the item is removed.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item only exists for expandable playlists; it is kept in refreshMenuItem so
		// spinner requests made before the menu existed can be applied now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Menu creation finishes in the base class's createOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				String toastText = null;
				// The same conditions as onPrepareOptionsMenu: the service must play this list and
				// the list must have a current track, otherwise a toast explains there is none.
				if (playlist == null || audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
						|| playlist.getCurrentIndex() == -1) {
					if (toastText == null) {
						toastText = getString(R.string.no_current_track);
					}
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					handled = true;
				} else {
					int currentItem = playlist.getCurrentIndex();
					// Opens the episode screen for the playing track, passing the list through the
					// manager's static slot.
					intent = new Intent(this, Podcast39689_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentItem);
					Podcast39689_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);

					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:

				break;

			case R.id.shuffle_mode_off:

				break;

			// The menu's repeat entries set the mode directly and pass null, so no toast is shown.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when
				// PLAYLIST_EXPANDED arrives.
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast39689");
				handled = true;
				break;

			case R.id.share:
				String status = "";
				// While the service is active, shares its now-playing text, unless it is the
				// no_track placeholder, followed by the item's uri; otherwise describes the list's
				// current item, and if nothing applies, shares the app name.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem playerItem = audioService.getCurrentItem();
					if (playerItem != null) {
						if (status.length() > 0) {
							status += " ";
						}
						status += playerItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playerItem = playlist.getCurrentItem();
					status = describeNowPlaying(playerItem);
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);
				handled = true;
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;

			default:
				break;
		}
		// Items not handled here go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			// Go to current track is only visible while the service plays this list and the list
			// has a current index.
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean isAudioServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentItem = playlist.getCurrentIndex();
				if (isAudioServiceList && currentItem != -1) {
					enable = true;
				}
			}
			menuItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/****************************
	 *
	 * Context menu functions
	 *
	 ****************************/

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Ignores invalid indexes; item ids carry the track index and group ids name the action,
		// which onContextItemSelected switches on.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Group ids identify the action, item ids carry the track index
		if (cacheService != null) {
			// Remote, non-live items not yet stored locally get choices based on cache status; for
			// example NONE gives download-and-play, download and stream, DOWNLOADING gives only
			// cancel, and STREAMING gives download alone.
			if (item != null && item.isRemote() && !item.isLiveStream()
					&& !cacheService.hasLocalFile(item.uri)) {
				if (downloadsAllowed) {
					boolean downloadAvailable = false;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
						downloadAvailable = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}
					if (downloadAvailable) {
						if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}

				boolean cancelAvailable = cacheService != null
						&& cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (cancelAvailable) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean streamAvailable = false;
				if (cacheService != null) {
					CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
					streamAvailable = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
				}
				if (streamAvailable) {
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}
				// The current song is this list's current index while the service plays this list;
				// pause needs playing, stop needs playing or paused, and rewind needs a position
				// past 0.
				boolean isCurrentSong = ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(trackIndex));
				if (isCurrentSong && audioService.isPlaying()) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// For other tracks, rewind appears when the cache holds saved progress for the
					// uri.
					if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// Local, downloaded or live items are offered play unless they are the current
				// track and the list's state is Playing, plus pause, stop and rewind according to
				// that state.
				boolean isCurrentSong = ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(trackIndex));
				AudioService.PlaybackState state = playlist.playbackState;
				if (!isCurrentSong || state != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentSong) {
					if (state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the cache holds a local file for the item.
				if (item != null && cacheService.hasLocalFile(item.uri)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean playStarted = false;
		Intent intent = null;
		int contextMenuItem = item.getItemId();
		// An item id of -1 carries no track, so it goes to the base class.
		if (contextMenuItem != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Groups 1 to 3 need the system write-settings permission first: with it the
					// storage permission is checked next, without it the user is sent to the
					// settings screen, and the pending type and index survive the round trip.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, contextMenuItem);
						} else {
							requestWriteSettings(1, contextMenuItem);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, contextMenuItem);
						} else {
							requestWriteSettings(2, contextMenuItem);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, contextMenuItem);
						} else {
							requestWriteSettings(3, contextMenuItem);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						String status = "";
						if (playlist != null) {
							// Shares the description of the chosen track, falling back to the app
							// name when the description is empty.
							AudioItem playerItem = playlist.getItem(contextMenuItem);
							if (playerItem != null) {
								status = describeNowPlaying(playerItem);
								if (status.length() == 0) {
									status = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					// Stores the item and shows the progress dialog; onPrepareDialog starts the
					// actual fetch.
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(contextMenuItem);
						if (contextItem != null) {
							trackInfoItem = contextItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 14:
					// Stream and play both start the track through playTrack and count as a play
					// for analytics.
					playTrack(contextMenuItem);
					playStarted = true;
					break;

				case 11:
					if (playlist != null) {
						AudioItem playerItem = playlist.getItem(contextMenuItem);
						// Download-and-play builds a pending play intent with a fresh request code
						// and hands it to the cache, directly when bound or through a started
						// DOWNLOAD intent carrying the same data in extras.
						if (playerItem != null && playerItem.isRemote() && !playerItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();

							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, contextMenuItem,
									playerItem.title, requestCode);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownloadWithAutoplay(playerItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION, null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(EXTRA_FROM_URI, playerItem.uri);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								playStarted = true;
							} else {
								// A null pending intent leaves nothing to start playback later, so
								// the user is told.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem playerItem = playlist.getItem(contextMenuItem);
						// Plain download uses the same two routes without autoplay.
						if (playerItem != null && playerItem.isRemote() && !playerItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(playerItem.uri, false);
							} else {
								Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION, null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, playerItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null) {
						// Cancelling needs a bound cache service; without one nothing happens.
						if (cacheService != null) {
							AudioItem playerItem = playlist.getItem(contextMenuItem);
							if (playerItem != null) {
								cacheService.cancelDownload(playerItem.uri);
							}
						}
					}
					break;

				case 19:
					// Delete goes straight to the bound cache, or to a started DELETE intent when
					// none is bound.
					if (playlist != null) {
						AudioItem playerItem = playlist.getItem(contextMenuItem);
						if (playerItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(playerItem.uri);
							} else {
								Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(EXTRA_FROM_URI, playerItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				case 15:
					playTrack(contextMenuItem);
					playStarted = true;
					break;

				case 16:
					// Pause and stop act only on the track the service is playing from this list;
					// the player is marked active before the intent is sent.
					if (audioService != null && playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(contextMenuItem))) {
						audioService.playerType = 2;
						audioService.setActive(true);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(contextMenuItem))) {
						audioService.playerType = 2;
						audioService.setActive(true);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						// Rewinding the playing track seeks to 0 and clears its saved progress;
						// for any other track only the saved progress is cleared, which needs a
						// bound cache, and rows are redrawn so progress shows the change.
						boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(contextMenuItem));
						if (isPlaying) {
							audioService.playerType = 2;
							audioService.setActive(true);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(contextMenuItem), 0);
							}
							rewound = true;

						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(contextMenuItem), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					// Unknown groups go to the base class without the play analytics below.
					return super.onContextItemSelected(item);
			}

			// Play events are logged for stream, play and a started download-and-play.
			if (playStarted) {
				Analytics.logEvent("Podcast", "Play", "Podcast39689");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Managed dialogs are created once per id; their content is filled in onPrepareDialog
			// each time they are shown.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Clearing the flag on OK or cancel stops the dialog being shown
								// again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch, forgets the item and removes the managed
				// dialog so the next request gets a fresh one; with no task running cancel does
				// nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section is hidden with its heading and line when its text is empty, and the
				// title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					String textValue;
					View heading, line;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textValue = trackInfoTitle;
						} else {
							textValue = getString(R.string.track_has_no_title);
						}
						textView.setText(textValue);
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// the offset is the one saved before recreation, or 0 for a new
								// dialog.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Showing the progress dialog is what starts the fetch, and trackInfoItem decides
				// which kind.
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams are fetched with Downloader unless this uri already failed,
						// in which case the dialog opens at once with empty info.
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							DownloadListener listener = new DownloadListener(this, item);
							Downloader task = new Downloader(listener);
							trackInfoTask = task;
							task.execute(item.uri);

						} else {
							showTrackInfoDialog(item, TrackInfo2.empty());
						}

					} else {
						trackInfoItem = item;
						InfoListener listener = new InfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String url = item.uri;
								// Asset paths are relative to the playlist folder, so folder
								// "sermons" and uri "talk.mp3" open "sermons/talk.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								task.execute(afd);

							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								// On failure the dialog removal is posted to the handler rather
								// than done while the dialog is still being prepared.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Other items have their info read from the uri by RemoteInfoTask.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}

				} else {
					// With no item, for example after recreation with nothing saved, the progress
					// dialog is dismissed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type from requestRingtonePermission, and type 3 maps to
		// setRingtone type 4, the alarm sound.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result, also for codes handled by the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Expandable lists are checked again on return: if the manager's saved status is EXPANDED
		// the list is expanded again, if SAVED it is reloaded with a one-day age limit, and other
		// statuses do nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast39689_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long oneDay = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(oneDay);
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

	@Override
	public void onPause() {
		super.onPause();
		// Saving here means the scroll index is kept even if the activity is never stopped
		// cleanly.
		saveScrollPosition();
		retainedInstance = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The play mode is read from preferences on each start.
		playerType = PodcastPreferences.getPlayMode(this);
		// playerConnecting prevents a second bind while one is pending; onStop clears both flags
		// after unbinding.
		if (!playerBound && !playerConnecting) {
			playerConnecting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound so it keeps running after unbinding; if it
		// is still bound, the cache file is selected and the export file merged again instead.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectCache(AUDIO_CACHE_FILE);
			cacheService.loadAndMerge(AUDIO_CACHE_EXPORT_FILE);
		}
		// Each receiver is registered once; a null field means not registered, and onStop
		// unregisters and nulls all four.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast39689_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			playerConnecting = false;
		}
		// The adapter drops its cache reference before the cache service is unbound below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// The cache is asked to save while cacheService is still set, before it is cleared.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again on the next use.
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancelling the info task keeps its listener from showing a dialog after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	/****************************
	 *
	 * Track info functions
	 *
	 *****************************/

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_URL, trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOW_TRACK_INFO_DIALOG, showingTrackInfo);
		// The description scroll is captured only while the track info dialog is up; otherwise the
		// key is not written and onCreate reads 0.
		final boolean TRACK_INFO_IS_VISIBLE = (showingTrackInfo && trackInfoView != null);
		if (TRACK_INFO_IS_VISIBLE) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt(TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(RESTART_PROGRESS_SPINNING, refreshSpinning);
		outState.putBoolean(NEEDS_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Receives results from the asset and remote info tasks, holding the activity weakly and
	 * remembering which item was asked about.
	 */
	static final class InfoListener implements TrackInfoTask.Listener {

		private AudioItem trackInfoItem;
		private WeakReference<Podcast39689> activityWR;

		InfoListener(Podcast39689 activity, AudioItem item) {
			activityWR = new WeakReference<Podcast39689>(activity);
			trackInfoItem = item;
		}

		/**
		 * Failure records an empty value in lastBadHtml.
		 */
		public void onFailure() {
			activityWR.get().lastBadHtml = "";
		}

		/**
		 * No results still opens the dialog, with empty info for the item.
		 */
		public void onNoResults() {
			activityWR.get().showTrackInfoDialog(trackInfoItem, TrackInfo2.empty());
		}

		public void onTrackInfo(TrackInfo2 results) {
			activityWR.get().showTrackInfoDialog(trackInfoItem, results);
		}
	}

	/**
	 * Receives results of a live stream page download and shows them in the track info dialog.
	 */
	static final class DownloadListener implements Downloader.DownloadListener2 {

		private AudioItem trackInfoItem;
		private WeakReference<Podcast39689> activityWR;

		DownloadListener(Podcast39689 activity, AudioItem item) {
			activityWR = new WeakReference<Podcast39689>(activity);
			trackInfoItem = item;
		}

		public void onError(String uri, int errorCode) {
			onFailure();
		}

		/**
		 * Failure records the item's uri so isNewHtml skips it next time.
		 */
		public void onFailure() {
			activityWR.get().lastBadHtml = trackInfoItem.uri;
		}

		public void onNoResults() {
			activityWR.get().showTrackInfoDialog(trackInfoItem, TrackInfo2.empty());
		}

		public void onTrackInfo(TrackInfo2 info) {
			Podcast39689 activity = activityWR.get();
			// A page that could not be had or read (null) shows the item without stream details.
			activity.showTrackInfoDialog(trackInfoItem, info);
		}
	}

	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		// Task and item are cleared first so a later onPrepareDialog does not start another fetch;
		// the UI work is posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null or empty info shows just the item title with no stream section.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						String description = info.getSongTitle();
						if (description.length() > 0) {
							// The song title goes two lines below the item title.
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream section lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						String shoutcast = getString(
								info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += eol + getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners);
						shoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					// Artist, album and year are emptied so their sections are hidden, and the
					// scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		boolean isNew = false;
		// Returns true only for a non-null uri that differs from the last one that failed.
		if (html != null && !html.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The mode goes to the service, the shown list and the preference REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null text, from the menu, shows no toast; non-empty text reuses one toast so quick
		// taps replace rather than stack.
		if (toastText == null || toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/***************************
	 *
	 * Ringtone selection functions
	 *
	 ***************************/

	private void requestRingtonePermission(int type, int trackIndex) {
		// The type and index are kept in fields because the answer comes back asynchronously in
		// onRequestPermissionsResult or a dialog callback.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, SAVE_FILE_PERMISSION);
		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one, and the request code is the pending type.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, SAVE_FILE_PERMISSION)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast39689.this,
												new String[]{SAVE_FILE_PERMISSION}, pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{SAVE_FILE_PERMISSION}, pendingRingtoneType);
			}

		} else {
			// With permission already granted, the tone is set at once and the pending request
			// cleared.
			switch (type) {
				case 1:
					setRingtone(pendingTrackIndex, 1);
					break;
				case 2:
					setRingtone(pendingTrackIndex, 2);
					break;
				case 3:
					setRingtone(pendingTrackIndex, 4);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettings(int type, int trackIndex) {
		// Opens the system write-settings screen for this package; the result returns to
		// onActivityResult under MANAGE_WRITE_SETTINGS, and the negative button or cancel drops
		// the pending request.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
							}
							break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before Android M no runtime write-settings grant exists, so this always returns true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/***************************
	 *
	 * Notification/alarm functions
	 *
	 ***************************/

	private void setRingtone(int position, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
		// and for a ringtone a phone radio; the first that fails shows a toast and nothing is
		// sent.
		boolean proceed = true;
		if (isExternalStorageMounted()) {
			if (proceed && playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					proceed = false;

				} else if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					proceed = false;
				}

				if (proceed && !hasPhoneRadio() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					proceed = false;
				}

				if (proceed) {
					// SetRingtoneService receives the item, the playlist folder and the type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		// Maps the types used by setRingtone (1, 2 and 4) to names; any other value throws.
		switch (ringtoneType) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private static boolean isExternalStorageMounted() {
		boolean handled = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			handled = true;
		}
		return handled;
	}

	private boolean hasPhoneRadio() {
		boolean handled = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone radio, so only a reported
		// PHONE_TYPE_NONE blocks ringtones.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			handled = true;
		}
		return handled;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change redraws all rows.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				// A deletion toast appears only for a uri in this playlist.
				if (uri != null && uri.length() > 0 && playlist != null
						&& playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast39689.this,
							R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only loads of this activity's two cache files trigger a sync and redraw.
				if (filename != null && (
						filename.equals(AUDIO_CACHE_FILE) || filename.equals(AUDIO_CACHE_EXPORT_FILE))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Cache errors with text are shown as a toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast39689.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because it compares the service's list
				// with the old one; a service with no list also counts.
				boolean isPlayingFromPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The new list gets repeat OFF and the usual shuffle mode, is matched to the
				// service, shown, and saved again.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast39689_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isPlayingFromPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so it is expanded from the resource arrays.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except no save, since the expand request already asked the
				// manager to save.
				boolean isPlayingFromPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast39689_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (isPlayingFromPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the spinner.
				String playlistStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				boolean changeList = false;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				changeList = true;
				if (changeList) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only when a progress bar has been assigned.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Player errors replace the title text and are kept for the saved state.
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	final class CacheSyncTask
			extends AsyncTask<Object, Void, Object> {

		CacheSyncTask() {
			super();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			AudioCacheService cacheService = Podcast39689.this.cacheService;
			boolean deletedAny = false;
			Playlist playlist = Podcast39689.this.playlist;
			if (playlist != null && cacheService != null) {
				// When external storage is unavailable, entries marked available lose that mark
				// and DOWNLOADED entries fall back to NONE.
				boolean areKeepingDownloads = StorageUtils.isExternalStorageAvailable();
				boolean autoDownloadNext = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playerItem;
					if (sameList) {
						playerItem = audioService.getCurrentItem();
					} else {
						// With another list playing, isCurrent does not matter, since every use
						// below also tests sameList.
						playerItem = AudioItem.empty();
					}
					int size = playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(playerItem);
							// Entries marked available whose file is gone are marked unavailable;
							// DOWNLOADED entries not marked available become available if the file
							// exists and NONE otherwise.
							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.available) {
									if (areKeepingDownloads) {
										String filename = cacheItem.fileName;
										boolean fileFound = false;
										if (cacheService != null && filename != null && filename.length() > 0) {
											fileFound = (new File(cacheService.getFilePath(filename)).exists());
										}
										if (!fileFound) {
											cacheService.setAvailable(url, false);
											deletedAny = true;
										}
									} else {
										cacheService.setAvailable(url, false);
										deletedAny = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileFound = false;
									if (areKeepingDownloads) {
										String filename = cacheItem.fileName;
										fileFound = false;
										if (cacheService != null && filename != null && filename.length() > 0) {
											fileFound = (new File(cacheService.getFilePath(filename)).exists());
										}
									}
									if (fileFound) {
										cacheService.setAvailable(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									deletedAny = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading here when downloads are allowed,
								// unless they are local or live.
								if (autoDownloadNext && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											cacheService.startDownload(item.uri, false);
										}
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the track being
									// played becomes STOPPED.
									if (!sameList || !isCurrent) {
										cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										deletedAny = true;

									}
								}
							}
							if (!sameList || !isCurrent) {
								continue;
							}

							// The playing track's entry takes the player's real state: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
								} else {
									cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
								}
								deletedAny = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
								deletedAny = true;
							}
						}
					}
				} else {
					// Without a player, only the file checks run.
					int size = playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							boolean fileFound;
							String url = item.uri;
							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.available) {
									if (areKeepingDownloads) {
										String filename = cacheItem.fileName;
										fileFound = false;
										if (cacheService != null && filename != null && filename.length() > 0) {
											fileFound = (new File(cacheService.getFilePath(filename)).exists());
										}
										if (!fileFound) {
											cacheService.setAvailable(url, false);
											deletedAny = true;
										}
									} else {
										cacheService.setAvailable(url, false);
										deletedAny = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									fileFound = false;
									if (areKeepingDownloads) {
										String filename = cacheItem.fileName;
										fileFound = false;
										if (cacheService != null && filename != null && filename.length() > 0) {
											fileFound = (new File(cacheService.getFilePath(filename)).exists());
										}
									}
									if (fileFound) {
										cacheService.setAvailable(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									deletedAny = true;
								}
							}
						}
					}
				}
			}

			// True when any entry changed, so the list needs redrawing.
			return deletedAny;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object taskResult) {
			Boolean deletedAny = (Boolean) taskResult;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && deletedAny && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Set in onCreate and used to register and unregister the four receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * cacheStarted stops a second start and bind while one is pending; cacheBound is set once
	 * connected.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;

	private SeekBar progressBar;
	private Toast toast = null;

	private TextView titleView;
	private TextView currentTimeView;

	private int restoredPosition;

	/**
	 * Passed to AppUtils.getAppName when shared text falls back to the app name.
	 */
	int fallbackTitleId = -1;

	/**
	 * -1 means no ringtone request is pending; the type and index are set and cleared together.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * -1 means no autoplay is pending.
	 */
	private int autoPlayTrack = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Ids of the managed track info and progress dialogs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String SAVE_FILE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int MANAGE_WRITE_SETTINGS = 50;

	private PlayMode playerType = PlayMode.STREAM;

	private int lastShownPosition = -536870913;
	private int lastShownDuration = -536870913;

	private boolean playerBound = false;

	private boolean playerConnecting = false;

	/**
	 * These flags decide which context menu entries appear and which groups are acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread, so posted dialog work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the current time label between visible and invisible.
	 */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private int displayRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service object comes from the binder's reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this list; if it already plays the
				// same playlist, its object is adopted so screen and service share one index and
				// state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A sync runs on every connection so rows show the player's real state.
				startCacheSync();

				// Unlike refreshList, pending autoplay here starts the track without checking what
				// the service is doing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;

				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The menu is rebuilt so go to current track reflects the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is selected and the export file merged in; the LOADED broadcast that
			// follows starts another sync.
			cacheService.selectCache(AUDIO_CACHE_FILE);
			cacheService.loadAndMerge(AUDIO_CACHE_EXPORT_FILE);
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The adapter loses its cache when the service goes away.
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};


	/***********************************************
	 *
	 * View update functions
	 *
	 **********************************************/

	private void showStatusText(String text) {
		// Kept so the saved state can show it again; the title view is looked up lazily because
		// playTrack and onStop drop it.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set even without a service, so the rows show the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The item comes from the adapter, so nothing plays before an adapter exists.
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			// Playback resumes from the cache's saved progress when it is 0 or more.
			if (cacheService != null) {
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			titleView = null;

			// If the player is not bound yet, binding with the play intent connects it.
			if (!playerBound) {
				playerConnecting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Skips work until the service is connected.
			if (audioService == null) {
				return;
			}
			if (progressBar != null) {
				int seekPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (seekPosition != -1) {
					progressBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				} else {
					progressBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				// Reschedules itself once a second only while playing, so pausing stops the
				// updates.
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

}
