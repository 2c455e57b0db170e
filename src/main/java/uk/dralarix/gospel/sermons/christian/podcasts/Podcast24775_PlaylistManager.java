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

/** 
 * Helps with loading and caching of playlists in the background.
 *
 * @see IntentService
 */
public class Podcast24775_PlaylistManager extends IntentService {

	/**
	 * Keeps track of whether the work has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Handles sending of broadcasts.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The playlist currently being managed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A PlaylistLoader.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	
	/**
	 * A PlaylistExpander.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * The status of the manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates a new instance of this class.
	 */
	public Podcast24775_PlaylistManager() {
		super("Podcast24775_PlaylistManager");
	}

	/**
	 * Creates an Intent to ask for an attempt to load a playlist.
	 * 
	 * <p>Assumes that the caller will also use the
	 * {@link android.content.Context#startService(Intent)} method to actually send the Intent.</p>
	 * @param context A Context.
	 * @param fileName The name of the file containing the playlist to load.
	 * @return The created Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Makes a load request that accepts a cached file of any age, since a max age of 0 turns
		// off the age check in loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24775_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		// Always present, so the 24-hour default in onHandleIntent only applies to load intents
		// built elsewhere.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the string that intent actions handled by this class start with.
	 * @return The string that intent actions handled by this class start with.
	 */
	public static String getActionPrefix() {
		// Receivers can match broadcast actions against this prefix, because every action and
		// broadcast action here starts with it.
		return PRE_ACTION;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * This method should only be called from {@link #onHandleIntent(Intent)} so that the
	 * operation is not executed on the main thread.
	 * 
	 * @param fileName The name of the file containing the playlist to load.
	 * @param maxAgeMilliseconds The maximum age the file contents can be in order to be used.
	 * @return The loaded Playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loadTask = new Playlist.PlaylistLoader();
		if (this.loadTask != null) {
			try {
				// Taken before the load so the cache age is measured from when the request
				// started.
				long currentTimeMilliseconds = System.currentTimeMillis();
				this.loadTask.load(this, fileName);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Example: max age 24h = 86,400,000 ms; a file stamped 25h earlier gives
					// 90,000,000 ms, so it is STALE and null is returned.
					long cacheAgeMilliseconds = (currentTimeMilliseconds - loadTask.timestamp);
					// A max age of 0 or less accepts any age; otherwise a negative age (stamp in
					// the future) is also rejected.
					if (maxAgeMilliseconds <= 0 || (cacheAgeMilliseconds >= 0
							&& cacheAgeMilliseconds <= maxAgeMilliseconds)) {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the Status of the Podcast24775.PlaylistManager.
	 * @param contextWrapper A ContextWrapper to use when loading the SharedPreferences
	 *                       in which the status is saved.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Status is read from preferences rather than the instance field, so callers without a
		// reference to the running service can query it.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored text to be an exact constant name, so renaming a
			// PlaylistStatus constant breaks reading statuses saved before.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * Broadcasts the fact that a playlist has been saved.
	 * @param fileName The filename of the playlist.
	 */
	private void broadcastSaved(String fileName) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(PRE_ACTION + "broadcast.PLAYLIST_SAVED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcaster .sendBroadcast(bcIntent);	
	}
	
	/**
	 * Broadcasts the fact that an error has occurred.
	 * @param fileName The filename of the playlist.
	 * @param playlistId The ID of the playlist.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(PRE_ACTION + "broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster .sendBroadcast(bcIntent);
	}

	/**
	 * Saves the status to shared preferences.
	 * 
	 * <p>The preferences can be accessed using {@link android.content.Context#getSharedPreferences(String, int)}.</p>
	 * 
	 * @param key The key under which to save the value of status.
	 * @param status The status to save.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows setStatus, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the current Playlist.
	 * @param playlist The current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist is shared across service instances and outlives a single intent.
		Podcast24775_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * <p>This method should only be called from {@link #onHandleIntent(Intent)} so that the
	 * operation is not executed on the main thread.</p>
	 * 
	 * @param playlist The playlist to save.
	 * @param fileName The name of the file to save the playlist into.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing or empty file name is reported as ERROR_SAVING without touching the file
		// system.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loadTask with a loader wrapping the playlist; onDestroy leaves it running
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
			try {
				loadTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Sets the status of the Podcast24775.PlaylistManager.
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Returns the current Playlist.
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether a list of sermons is being expanded.
	 * 
	 * <p>If this class is not doing anything, this method returns false.</p>
	 * @param contextWrapper The ContextWrapper used to read the status.
	 * @return True if it is expanding; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether a list of sermons is being loaded.
	 * 
	 * <p>If this class is not doing anything, this method returns false.</p>
	 * @param contextWrapper The ContextWrapper used to read the status.
	 * @return True if it is loading; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether a list of sermons is being saved.
	 * 
	 * <p>If this class is not doing anything, this method returns false.</p>
	 * @param contextWrapper The ContextWrapper used to read the status.
	 * @return True if it is being saved; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expansion can end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcast methods depend on this; onHandleIntent only runs after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If the status is SAVING the loadTask is not cancelled, as it is also used for saving
		// the playlist.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isRunning() || loadTask.isPending()))
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when the intent carries no
				// max-age extra.
				long MILLISECS_PER_MINUTE = 1000L * 60L;
				long MILLISECS_PER_HOUR = MILLISECS_PER_MINUTE * 60L;
				final long TWENTY_FOUR_HOURS_IN_MILLISECS = MILLISECS_PER_HOUR * 24L;
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						TWENTY_FOUR_HOURS_IN_MILLISECS);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// onStartCommand can set these flags on the main thread while the load runs on
					// the worker thread, so they are checked after the load returns.
					if (cancelled || (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
					// The loading of the playlist file has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
					// The playlist has been loaded successfully, or we tried to but there's nothing to load
					// So let other classes know about that before finishing
						if (playlist != null) {
						// The playlist has been loaded successfully
						// So broadcast the playlist ID and filename
						    if (playlist != null) {
						    	Intent bcIntent = new Intent();
								bcIntent.setAction(PRE_ACTION + "broadcast.PLAYLIST_LOADED");
						    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // Set before the broadcast so receivers calling getCurrentPlaylist
							    // get the new playlist.
							    currentPlaylist = playlist;
							    bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
							    bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    broadcaster .sendBroadcast(bcIntent);        	
						    }
						} else {
							Intent bcIntent = new Intent();
							bcIntent.setAction(PRE_ACTION + "broadcast.PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, e.g. STALE,
							// NOT_FOUND or ERROR_LOADING.
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
							broadcaster .sendBroadcast(bcIntent);
						}
					}
				}
			} else if (Podcast24775_PlaylistManager.ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // Expansion works on the playlist from an earlier load; without one it ends in
			    // ERROR_EXPANDING.
			    Playlist playlist = currentPlaylist;

			// Check that the currentPlaylist has been created
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra yields 0, which is not a valid resource ID, so all four
					// array IDs must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this check; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
				// Check cancelled shortly before the expandTask is used, so that it is
				// not started at all after a cancel request
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						// Check that we have access to the resources of this application
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null) {
							// We have managed to create an Expander to expand the specified playlist ID
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
							// Carry the playlist's settings over to the expanded playlist
								expandTask.repeatMode = playlist.repeatMode;
								expandTask.shuffleMode = playlist.shuffleMode;
							// Now expand the playlist into the Expander;
								expandedPlaylist = expandTask.expand(files,
										titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					if (expandTask != null && expandTask.isCancelled()) {
					// The expansion of the playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
					// The playlist has been expanded successfully, or we tried to but there's nothing to expand
					// So let other classes know about that before finishing
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
						// Inform the AudioService that the playlist has been expanded
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(PRE_ACTION + "broadcast.PLAYLIST_EXPANDED");
						    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // Replaced before the broadcast so receivers reading
							    // getCurrentPlaylist see the expanded playlist.
							    currentPlaylist = expandedPlaylist;
					    	    bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    broadcaster .sendBroadcast(bcIntent);        	
							}
							if (saveAfterExpanding) {
							// The fileName must be supplied
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only see the cancel after the current work finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Per instance, so a later service instance starts uncancelled.
			cancelled = true;
			if (loadTask != null)
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			// Stopping also drops queued intents that have not started yet.
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Actions to handle.
	private static final String PRE_ACTION =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.";
	private static final String ACTION_LOAD         = PRE_ACTION + "action.LOAD";
	private static final String ACTION_EXPAND       = PRE_ACTION + "action.EXPAND";
	private static final String ACTION_SAVE         = PRE_ACTION + "action.SAVE";
	private static final String ACTION_CANCEL       = PRE_ACTION + "action.CANCEL";

	// Name of the SharedPreferences holding the status.
	private static final String PREFS_NAME =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager";

	// Extras for this class.
	private static final String EXTRA_FILE_NAME       =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS          =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID     =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras for PlaylistExpander.
	private static final String EXTRA_FILES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
