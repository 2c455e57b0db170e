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
 * Loads, expands and saves playlists in a background service.
 */
public class Podcast24876_PlaylistManager extends IntentService {
	/**
	 * Intent actions must match these strings exactly. Extras use EXTRA_PREFIX, which is a
	 * different string, so the two prefixes are not interchangeable.
	 */
	private static final String ACTION_PREFIX = 
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.";

	/**
	 * Load a playlist from a file. 
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expand the current playlist using the supplied resource arrays. 
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Save the current playlist to a file. 
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancel any current load or expand task. 
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	/**
	 * The ID of the playlist. 
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The file to load the playlist from or save it to, depending on the action. 
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * The maximum age (in milliseconds) which a file can be before it is considered stale and discarded. 
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * The ID of the array resource listing the files to add to the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * The ID of the array resource listing the titles of the files
	 * referred to by the entry in EXTRA_FILES_RES_ID.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * The ID of the array resource listing the descriptions of the files
	 * referred to by the entry in EXTRA_FILES_RES_ID.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * The ID of the array resource listing the type of each track.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Whether the playlist should be saved after expansion. 
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts. Receivers can turn it back
	 * with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Status is kept in these preferences so readStatus can report it from other components, even
	 * when no service instance is running.
	 */
	private static final String PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager";

	/**
	 * Record of the status of the last action. 
	 */
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	// State variables.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each IntentService instance, which is destroyed once its
	 * queue empties.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * Volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast24876_PlaylistManager.class);

		// Add to the intent the file to be loaded from.
		loadIntent.putExtra(EXTRA_FILENAME, fileName);

		// A maximum age of zero accepts a cached file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return loadIntent;
	}

	/**
	 * Reads the persisted status, which is not reset when the service stops. These checks report
	 * the last status written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Constructor. 
	 */
	public Podcast24876_PlaylistManager() {
		super("Podcast24876_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is not cancelled, so a write in progress can finish. The expander is
	 * cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** 
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */ 
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so observers briefly see LOADING even for
				// an invalid request.
				setStatus(PlaylistStatus.LOADING);

				// Get the name of the file to get the playlist from.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Get the maximum age (in milliseconds) of the cached playlist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					// Broadcast an error which may be handled by the
					// activity.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Load the playlist from the relevant file.
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// The load may have been cancelled meanwhile.
				if (cancelled 
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					// Cancellation wins over the result: a playlist that did load is dropped, and
					// currentPlaylist is left unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Broadcast that the playlist has been loaded.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Record the playlist so that it is accessible in future.
					currentPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// Broadcast that the playlist could not be loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. It stays
					// LOADING if the loader reported failure without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot, so replacing the static playlist from another thread does
				// not change this run.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String fileName = null;
				boolean saveAfterExpanding = false;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// All four IDs must name string-array resources. If an extra is missing it
					// defaults to 0, and getStringArray(0) throws Resources.NotFoundException.
					filesResId 				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName 				= intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name disables saving. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding 		= !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistToExpand != null) {
						// Get the resources that the playlist expander needs.
						Resources resources = getResources(); 
						if (resources != null) {
							// Create a new playlist expander and set the data 
							// (which was previously loaded into the resources) 
							// into it. 
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id, 
									playlistToExpand.title);
							if (expander != null) {
								String[] fileHrefs 			= resources.getStringArray(filesResId);
								String[] titles 			= resources.getStringArray(titlesResId);
								String[] descriptions 		= resources.getStringArray(descriptionsResId);
								String[] trackTypes 		= resources.getStringArray(trackTypesResId);

								// Copies the source playlist's metadata so the expanded playlist
								// keeps it.
								expander.description 	= playlistToExpand.description;
								expander.category	= playlistToExpand.category;
								expander.author	= playlistToExpand.author;
								expander.imageUrl	= playlistToExpand.imageUrl;

								// Expand the current playlist.
								playlist = expander.expand(fileHrefs, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
					
					// The expansion may have been cancelled meanwhile.
					if (expander != null && expander.isCancelled()) {
						// Checked after expand returns, so a cancel during expansion discards the
						// result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the audio service that a playlist 
						// has been expanded successfully.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast that the playlist has been expanded.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Record the playlist so that it is accessible in future.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// If we're supposed to save the playlist after expansion, 
						// then do so.
						if (saveAfterExpanding) {
							// savePlaylist moves status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED no longer persists after this.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no ID, so the error broadcast carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist to the named XML file.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current. With none loaded it reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads the playlist from the given file, unless the file is older than the maximum age.
	 * 
	 * @param fileName of file to load from.
	 * @param maxAgeMillisecs maximum age of the file, or zero for no limit.
	 * @return the loaded playlist.
	 */	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// Stored in the field so onStartCommand and onDestroy can cancel the active loader.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so time spent reading the file is not counted
				// as age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For a file modified two hours ago, age is 7200000, which is at most
					// 86400000, so it loads. A negative age (timestamp in the future) counts as
					// stale unless there is no limit.
					long ageMillisecs = now - loader.timestamp;
					// Check if the cached file is out of date or invalid.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {

						// Load the playlist.
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the audio service that a new playlist 
						// has been loaded successfully.
						AudioService.onPlaylistLoaded(playlist);
						
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Also returned when the loader is cancelled or has failed, and in that case status is
		// left unchanged.
		return null;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Success
	 * broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Create a new playlist loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					// Save the playlist under the appropriate name.
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(fileName);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			} 	
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a worker that is
	 * busy. The CANCEL intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any load, expand or save process if one is in progress.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included. The file name and playlist ID are added only when they
	 * are non-null.
	 */
	private void broadcastError(String fileToLoad, String playlistIdToExpand) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileToLoad != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileToLoad);
		}
		if (playlistIdToExpand != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdToExpand);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/*
	 * Preferences.
	 */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFERENCE_KEY_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
