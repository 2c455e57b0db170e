package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading and saving of media playlists
 **/
public class Podcast24927_PlaylistManager extends IntentService {

	/**
	 * intent actions
	 */
	private static final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * intent extras
	 */
	static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

	/**
	 * broadcast actions
	 */
	private static final String BROADCAST = PREFIX + "broadcast.";
	static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	static final String ERROR = BROADCAST + "ERROR";

	// broadcaster
	private LocalBroadcastManager broadcaster;

	// current PlaylistManager state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// playlist storage
	private volatile Playlist.PlaylistLoader storage;

	// expands playlist
	private volatile Playlist.PlaylistExpander expander;

	// indicates whether the operation should be cancelled
	private volatile boolean cancelled;

	// the current playlist
	private static Playlist currentPlaylist;

	/**
	 * creates an Intent which, when launched as a startService, loads a playlist
	 * @param context
	 * @param filename
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing 0 as the max age makes loadPlaylist accept the stored playlist however old it
		// is. When the extra is missing, the default is 24 hours.
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast24927_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Constructor
	 */
	public Podcast24927_PlaylistManager() {
		// The name is given to the IntentService worker thread. Intents are handled on it one at a
		// time, in order.
		super("Podcast24927_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// create the broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Load a playlist from storage
	 * @param filename
	 * @param maxAge
	 * @return the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// we are loading a playlist
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// load the playlist
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// verify it is still current
					long age = now - storage.timestamp;
					// A max age of 0 or less turns the age check off. Otherwise the age must lie
					// in [0, maxAge]. For example, with maxAge 86400000 a playlist saved 25 h
					// earlier (age 90000000) is STALE and null is returned. A timestamp in the
					// future gives a negative age, which is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a playlist that passed the age check reaches AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// no playlist exists
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// failed to load
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// return the playlist
		return playlist;
	}

	/**
	 * Returns the current status of PlaylistManager
	 * @param context the context of the caller
	 * @return the current status of PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name is PREFIX without its trailing dot. It must match
		// putStatusPref, or status reads and writes go to different files.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * Broadcast notification of a saved playlist
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Broadcast notification of an error loading or saving a playlist
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Writes the status of the PlaylistManager
	 * @param key
	 * @param status
	 */
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist
	 * @param playlist A reference to the playlist (can be null)
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to storage
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (filename != null && !"".equals(filename) && playlist != null) {
			// save the playlist
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Only a successful save returns here. An empty or null filename, a null
					// playlist, or an IOException all fall through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is volatile and also persisted. onDestroy reads the field on the main thread,
		// and the static is* helpers read the stored preference without an instance.
		this.status = status;
		// write the status in a shared preference
		putStatusPref("STATUS", status);
	}

	/**
	 * Returns the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether expanding a playlist is in progress
	 * @param context
	 * @return true if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether loading or expanding a playlist is in progress
	 * @param context
	 * @return true if a playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether saving or expanding a playlist is in progress
	 * @param context
	 * @return true if a playlist is being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load a playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// no filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// we are loading a playlist
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancel signal overrides whatever status loadPlaylist set, including a
				// successful FRESH load.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					// cancelled during loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// notify UI a playlist has been loaded
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers calling
						// getCurrentPlaylist see it.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// no playlist
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if the loader failed without throwing.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				// This snapshot keeps a concurrent setCurrentPlaylist from changing the playlist
				// partway through expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each resource id defaults to 0. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still gives true, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					// cancelled during expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if (playlist != null) {
					// expand the playlist
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					// cancelled during expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// expanded okay
					setStatus(PlaylistStatus.EXPANDED);
					// update the playlist in the AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// notify UI of expanded playlist
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers read the expanded version.
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					if (save) {
						// save the playlist
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save the playlist
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself, and reports ERROR_SAVING if there is no
				// current playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check to see if this is a cancel
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here on the main thread, before it is queued. A queued cancel
			// would only reach onHandleIntent after the current work had finished.
			if (ACTION_CANCEL.equals(action)) {
				// cancel any work in progress
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// cancel this startService invocation
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// check to see if working
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish. Only a pending or running load is marked
			// cancelled.
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
