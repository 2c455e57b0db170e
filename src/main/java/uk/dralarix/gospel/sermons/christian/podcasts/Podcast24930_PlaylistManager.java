/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * handling one intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * progress through the static status checks without reaching the service. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The static loadedPlaylist is the
 * playlist that load and expand fill and that expand and save read. Cancel intents are acted on in
 * onStartCommand, which flags the live loader and expander while the worker is still busy.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** This service is responsible for loading, saving and expanding playlists.
 * 
 */
public class Podcast24930_PlaylistManager extends IntentService {
	
	/**
	 * SharedPreferences file holding the persisted status, so it can be read after this service
	 * instance has gone.
	 */
	private static final String PREFS_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager";
	private static final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.";
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	private static final String STATUS_VAR = "STATUS";
	
	/**
	 * Actions stay private; createLoadIntent builds the load intent, and getActionPrefix exposes
	 * the shared prefix for matching broadcasts.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives a service instance and can be read through getCurrentPlaylist;
	 * replaced on a successful load or expand.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a cancel intent and read by the worker, hence volatile.
	 */
	private volatile boolean cancelled;

	public Podcast24930_PlaylistManager() {
		super("Podcast24930_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast24930_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no limit, so this intent loads the file however old it is, unlike
		// the 24-hour default used when the extra is missing.
		i.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/** Loads the file unless it is too old.
	 * 
	 * @param fileName Name of file to read in
	 * @param maxAgeMilliSecs Maximum age to allow a file to be. If the file is older than this, it is not loaded and the status becomes STALE. Age is taken as current minus last modified millisecs. Zero or less means no limit.
	 * @return  Playlist if loaded file, otherwise null.
	 **/
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// Load file if not too old
			Playlist playlist = null;
			try {
				long now = System.currentTimeMillis();
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				loader.load(this, fileName);

				// A cancelled or failed load leaves the status as it was and returns null;
				// onHandleIntent then checks for cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					
					// Example: with a limit of 86,400,000 ms and a file written 90,000,000 ms ago,
					// the age exceeds the limit, the status becomes STALE and null is returned. A
					// negative age, from a timestamp after now, also counts as stale when a limit
					// is set.
					if (maxAgeMilliSecs <= 0L || (ageMillis >=0L && ageMillis <= maxAgeMilliSecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the load result is
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}

		else {

			return null;

		}
	}

	/**
	 * Reads the status from preferences rather than the field, so any context can call it; UNKNOWN
	 * when nothing has been stored yet. Stored values come from putStatus as enum names, which
	 * valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_VAR)) {

			status = PlaylistStatus.valueOf(prefs.getString(STATUS_VAR, PlaylistStatus.UNKNOWN.name()));

		}

		return status;
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast error.
	 * 
	 * @param filename Relates to file name.  Optional, can be null.
	 * @param playlistId Relates to a newly expanded playlist.  Optional, can be null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which operation failed or was
		// cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {

		// Store playlist status in shared preferences
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is persisted before setStatus
				// returns.
				editor.commit();
			}
		}

	}

	/**
	 * Lets other code supply the playlist that a later expand or save intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, null filename or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
	
			// The saving loader replaces any loading one; onDestroy does not cancel the loader
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {

				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast success
				broadcastPlaylistSaved(filename);

				// Returning here skips the error path below; an IOException falls through to it.
				return;
			}
			catch (IOException ioe) {

				ioe.printStackTrace();

			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	/**
	 * Every status change goes through here so the persisted copy matches the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also write to SharedPreferences
		putStatus(STATUS_VAR, status);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last state written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) ==  PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		
		PlaylistStatus status = readStatus(cw);
		
		return status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {

		PlaylistStatus status = readStatus(cw);

		return status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Setup broadcast channel
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// Cancel loading and expanding
		if (status != PlaylistStatus.SAVING) {
			// Reached only when not saving, so a save in progress is left to finish; a running or
			// pending load is cancelled by setting its state directly.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load intent
				// Indicate that this service is active
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent; createLoadIntent always passes 0
				// for no limit.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24L*60L*60L*1000L);
				// Load playlist
				if (filename != null && !"".equals(filename)) {
					// Load playlist unless too old
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// User has asked to cancel this playlist load, 
					// or if app is being terminated
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation wins over a loaded playlist, so no success broadcast
						// follows a cancelled load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Broadcast success
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// get the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast information
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast  error
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand intent
				// Indicate that this service is active
				setStatus(PlaylistStatus.EXPANDING);
				// Load playlist
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null){
					// Kept because a successful expansion replaces loadedPlaylist, while error
					// broadcasts refer to the input playlist.
					final String originalPlaylistId = playlist.id; // In case of an error / cancel later on
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both a non-empty filename and the flag set to
					// true.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = expandPlaylist(playlist, fileResId, titlesResId, descriptionsResId, trackTypesResId);
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Request Audio service to update this podcast playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast success
						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared one, and the optional save
							// below writes that same object.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast failure
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast failure
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save intent
				// Indicate that this service is active
				setStatus(PlaylistStatus.SAVING);
				// Save writes the shared loadedPlaylist; the intent supplies only the filename.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancel intent
				// Interpreted in onStartCommand

			}
		}
	}

	private Playlist expandPlaylist(Playlist inputPlaylist, int fileResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

		Playlist expandedPlaylist = null;

		// A cancel received earlier stops expansion before any work; this method broadcasts the
		// error itself and returns null.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, inputPlaylist.id);
			return null;
		}
		else if (inputPlaylist != null) {
			
			Resources res = getResources();
			if (res != null) {
				
				String playlistId = inputPlaylist.id;
				// The input playlist's title is passed to the expander as its base URL.
				String baseUrl = inputPlaylist.title;
				// Expand tracks from the resource arrays
				expander = new Playlist.PlaylistExpander(playlistId, baseUrl);
				if (expander != null) {
					
					String[] files = res.getStringArray(fileResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.description = inputPlaylist.description;
					expander.author = inputPlaylist.author;
					expander.imageUrl = inputPlaylist.imageUrl;

					// The four resource arrays are given to the expander, which builds a new
					// playlist with the same id, description, author and image URL.
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		return expandedPlaylist;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Deal with cancel, otherwise hand over to framework
		boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader or expander while an earlier intent is still being handled.
		if (cancel) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// This service is completing
			stopSelf();
		}

		// Every intent, cancel included, is still passed on so the framework queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
