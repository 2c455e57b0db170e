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
 * A service to manage playlists.
 * <p/>
 * It wraps the PlaylistLoader and PlaylistExpander APIs to load, expand and save playlists.
 * The current playlist is cached in a static field.
 */
public class Podcast24821_PlaylistManager extends IntentService {

	private static final String PACKAGE = "uk.dralarix.gospel.sermons.christian.podcasts";

	/**
	 * Actions and broadcasts share this prefix, but extras use their own ".PlaylistManager.extra"
	 * prefix. Changing either changes the strings that senders and receivers must match.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".Podcast24821.PlaylistManager.";
	}

	public static final String
			ACTION_LOAD = getActionPrefix() + "action.LOAD",
			ACTION_SAVE = getActionPrefix() + "action.SAVE",
			ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
			ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String
			BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String
			EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS",
			EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String
			STATUS_KEY = "STATUS";

	/**
	 * Static so the playlist outlives each service instance, since IntentService stops itself once
	 * its queue drains. It is replaced only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Creates a PlaylistManager. Invoked by the Android runtime.
	 */
	public Podcast24821_PlaylistManager() {
		super(Podcast24821_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that starts this service to load a playlist.
	 * Loaded playlists are cached until replaced.
	 * <p/>
	 * Upon completion one broadcast is emitted:<ul>
	 * <li>If loaded, a PLAYLIST_LOADED action with {filename, playlist_id} stringExtras</li>
	 * <li>If not loaded, a PLAYLIST_NOT_LOADED action with {status, filename} stringExtras</li>
	 * <li>If cancelled, an ERROR action with {status, filename} stringExtras</li>
	 * </ul>
	 *
	 * @param context     The context from which the service will be started.
	 * @param filename    The filename to load
	 * @return the Intent for the ACTION_LOAD action
	 */
	static Intent createLoadIntent(Context context, String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24821_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A zero maximum age accepts a file of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist from a file. It checks the age of the file
	 * and returns null for a file that is too old.
	 *
	 * @param filename        The file to load.
	 * @param maxAgeMilliSecs Maximum file age to accept. Zero or negative accepts any age.
	 * @return The Playlist structure loaded, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can cancel the running load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so load time does not count towards the file's age.
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or failure the status is left as the caller set it, and null is
				// returned.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {

					// Reject the file if its age is negative or beyond the maximum
					long age = timestamp - playlistLoader.timestamp;
					// Example: maxAge 86400000 and a file saved 172800000 ms ago gives STALE. An
					// age below zero means the file's timestamp is ahead of the clock.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
		}

		return playlist;
	}

	/**
	 * Reads the saved status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must be the same preference file name as in saveStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE + ".Podcast24821.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// valueOf throws for a stored name that is not a current constant, so renaming a
			// PlaylistStatus constant breaks reading older stored values.
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Emits a broadcast to confirm that the specified playlist was saved.
	 *
	 * @param filename The file saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Emits a broadcast to indicate some error occurred.
	 *
	 * @param filename The filename involved, if any.
	 * @param playlistId The playlist involved, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves status information to preferences.
	 *
	 * @param key The preference key.
	 * @param status The status to store.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PACKAGE + ".Podcast24821.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the current playlist.
	 * @param playlist The playlist loaded and not necessarily expanded.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast24821_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist synchronously.
	 *
	 * @param playlist This playlist should be expanded for valid use later
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load's loader, so a cancel now targets the save; onDestroy leaves it
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist); // Reused here for saving as well as loading
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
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
	 * broadcastError reads this field, so setStatus must run before broadcastError.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish; a pending or running load or expansion is cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING // A save in progress is not interrupted
				&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns and wins even when a playlist
					// was loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancelled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Update the current playlist
							currentPlaylist = playlist;

							// Provide the filename and playlist id
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(intent);
						}
					}
					else {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the cached playlist, so a load must have succeeded first;
				// otherwise both ids are left out of the error.
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids must be sent; the default 0 is not a valid resource
					// id, and getStringArray throws for it.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename  = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the later save reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						// Ignore and broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// Initialise the tracks
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] audioPaths = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								// Carry over the current playlist's properties
								playlistExpander.path = playlist.id;
								playlistExpander.description = playlist.description;

								expandedPlaylist = playlistExpander.expand(audioPaths, titles, descriptions, types).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast playlist expanded
						if (expandedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Update the current playlist
							currentPlaylist = expandedPlaylist;

							// Provide the playlist id
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(intent);
						}

						// Save if requested
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see that first and
							// then SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
						}

					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the cached playlist; if none is cached, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);

				// Save synchronously
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent workIntent, int flags, int startId) {
		final String action = workIntent != null ? workIntent.getAction() : "";
		// Handled here on the main thread because onHandleIntent runs intents in order, so a
		// queued cancel would only run after the work it should stop. The flag stays set for this
		// instance, so intents still queued report cancellation.
		if (workIntent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(workIntent, flags, startId);
	}

}
