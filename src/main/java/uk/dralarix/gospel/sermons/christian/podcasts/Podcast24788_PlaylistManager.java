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
 * An <code>IntentService</code> subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast24788_PlaylistManager extends IntentService {

	/**
	 * Everything below derives from this prefix, so changing it renames every action, broadcast
	 * and preferences file.
	 */
	private static final String ACTION_PREFIX =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager."; //$NON-NLS-1$
	/**
	 * The prefix without its trailing dot, so the status survives across service instances in its
	 * own preferences file.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
	/**
	 * Extras drop the ".Podcast24788" segment, e.g.
	 * "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", so extra keys
	 * never equal action names.
	 */
	public static final String EXTRA_FILENAME =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + "extra.FILENAME"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String EXTRA_MAX_AGE_MILLISECS =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String EXTRA_STATUS =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + "extra.STATUS"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String EXTRA_PLAYLIST_ID =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + "extra.PLAYLIST_ID"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String EXTRA_FILES_RES_ID =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + "extra.FILES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String EXTRA_TITLES_RES_ID =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + "extra.TITLES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + //$NON-NLS-1$ //$NON-NLS-2$
					"extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + //$NON-NLS-1$ //$NON-NLS-2$
					"extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			ACTION_PREFIX.replace(".Podcast24788.", ".") + //$NON-NLS-1$ //$NON-NLS-2$
					"extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	private final static String STATUS_KEY = "STATUS"; //$NON-NLS-1$

	/**
	 * Static so the playlist outlives each service instance; written on the worker thread, read by
	 * other components.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel it from the main thread; load and
	 * save both reuse it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Create a new {@link Intent} to load (or reload) the playlist from the specified
	 * filename.
	 *
	 * @param context the {@link Context} used to address the service.
	 * @param filename the filename of the playlist to load.
	 * @return the {@link Intent} to send to the service to cause it to load the
	 *         playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent, so only this service receives it.
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast24788_PlaylistManager.class);
		// Add intent extra for playlist filename
		result.putExtra(EXTRA_FILENAME, filename);

		// Add extra to request that it loads any saved playlist regardless of age
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Get the intent action prefix.
	 *
	 * @return the intent action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Create a new intent service with default configuration.
	 */
	public Podcast24788_PlaylistManager() {
		super("Podcast24788_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Attempt to load an existing playlist from the specified file, unless the file's
	 * contents are older than the maximum acceptable age.
	 *
	 * @param playlistFilename the filename of the playlist file to load.
	 * @param maxAgeMillisecs the maximum acceptable age (in milliseconds) of the file's
	 *            contents else is ignored, or zero for unlimited.
	 * @return the loaded playlist, or <code>null</code> if no playlist was loaded.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;
		// Assigned before loading starts so a concurrent cancel can reach this loader.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Try to load the playlist from the specified file
				long loadTime = System.currentTimeMillis();
				playlistStore.load(this, playlistFilename);
				// On cancel or stop the status is left as set by the caller and null is returned.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Loading was cancelled or stopped
				}
				else {
					// Check that the file's contents are sufficiently up to date
					long ageMillisecs = loadTime - playlistStore.timestamp;
					// A negative age means the timestamp is in the future, which also counts as
					// stale; zero disables the check.
					if (maxAgeMillisecs > 0 &&
							(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// We have decided that the file's contents are too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Get the loaded playlist
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist, never a stale one.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// No saved playlist file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Something went wrong with reading the specified file
				e.printStackTrace();
				// NOT_FOUND is caught first because FileNotFoundException is a subclass of
				// IOException.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the most recently set playlist status.
	 *
	 * @param wrapper a wrapper around a {@link Context}.
	 * @return the {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				wrapper.getSharedPreferences(Podcast24788_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(STATUS_KEY)) {
			// valueOf throws if the stored name is not a constant, so renaming PlaylistStatus
			// constants breaks previously saved values.
			result = PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Broadcast a playlist saved event.
	 *
	 * @param filename the filename of the saved playlist.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast24788_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add playlist filename as an extra
		broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_FILENAME, filename);

		// Broadcast the event
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast the {@link PlaylistStatus} of the most recent action that resulted in an
	 * error.
	 *
	 * @param playlistFilename the filename of the playlist being used.
	 * @param playlistId the playlist id.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast24788_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add status as an extra
		broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (playlistFilename != null) {
			// Add filename as an extra
			broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_FILENAME,
					playlistFilename);
		}
		if (playlistId != null) {
			// Add playlist id as an extra
			broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}

		// Broadcast the event
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Persist the playlist status.
	 *
	 * @param key the preferences key.
	 * @param status the playlist status.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
				this.getSharedPreferences(Podcast24788_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is visible to readStatus as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Set the currently loaded playlist to the specified playlist.
	 *
	 * @param playlist the playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save the specified playlist with the specified filename.
	 *
	 * @param playlist the playlist to save.
	 * @param filename the filename under which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null &&
				! "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				// Save the playlist to permanent storage
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here is what keeps a successful save from falling through to the
					// error path.
					return;
				}
				catch (IOException e) {
					// Something went wrong with writing the specified file
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the playlist status.
	 *
	 * @param status the playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	/**
	 * Get the currently loaded playlist.
	 *
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Determine whether a playlist is being expanded.
	 *
	 * @param wrapper a wrapper around a {@link Context}.
	 * @return <code>true</code> if a playlist is being expanded, else <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Determine whether a playlist is being loaded or is being expanded.
	 *
	 * @param wrapper a wrapper around a {@link Context}.
	 * @return <code>true</code> if a playlist is being loaded or expanded, else
	 *         <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Determine whether a playlist is being saved or is being expanded.
	 *
	 * @param wrapper a wrapper around a {@link Context}.
	 * @return <code>true</code> if a playlist is being saved or expanded, else
	 *         <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Save a reference to the Local Broadcast Manager, which is used to broadcast
		// events such as completion of loading.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistStore holds the saving loader, so it is not cancelled and the
		// write can finish.
		if (status != PlaylistStatus.SAVING) {
			// Service is being closed down so cancel a playlist load process if it is
			// running
			if (playlistStore != null &&
					(playlistStore.isRunning() ||
							playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() ||
						playlistExpander.isPending())) {
			// The expander is cancelled regardless of status.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Handle a load request
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, saved playlists older than 24 hours (86400000 ms) are
				// rejected.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null ||
						"".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Try to load the specified saved playlist file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// cancelled is set on the main thread by onStartCommand; cancellation wins
					// even if a playlist was loaded.
					if (cancelled ||
							(playlistStore != null &&
									playlistStore.isCancelled()) ||
							(playlistExpander != null &&
									playlistExpander.isCancelled())) {
						// Cancel command has been received
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Set the new playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Podcast24788_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist
							setCurrentPlaylist(playlist);

							// Add playlist filename as an extra
							broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_FILENAME,
									filename);
							// Add playlist id as an extra
							broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);

							// Broadcast the event
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// No playlist could be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Podcast24788_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Add status as an extra
						broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_STATUS,
								status.name());
						// Add filename as an extra
						broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_FILENAME,
								filename);

						// Broadcast the event
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Handle an expand playlist request
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				// Expansion needs a loaded playlist; otherwise ERROR_EXPANDING is broadcast with
				// no id.
				if (currentPlaylist != null) {
					// Get the playlist id
					playlistId = currentPlaylist.id;
					// The four resource ids default to 0, which getStringArray rejects, so callers
					// must supply all of them.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one does not, and then
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding =
							"".equals(playlistFilename) ? //$NON-NLS-1$
									false :
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Cancel command has been received
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(currentPlaylist.id,
											currentPlaylist.title);
							if (playlistExpander != null) {
								String[] links = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								// Copy settings from the playlist being expanded
								Playlist.PlaylistExpander pe = playlistExpander;
								// Copied before expand so the expander carries the original
								// playlist's metadata.
								pe.author = currentPlaylist.author;
								pe.category = currentPlaylist.category;

								// Expand the playlist
								playlist =
										playlistExpander.expand(links, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked even if expand returned a playlist; a cancel makes the result be
					// discarded.
					if (playlistExpander != null &&
							playlistExpander.isCancelled()) {
						// Operation has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Expansion succeeded
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);

						// Let anyone who is listening know
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Podcast24788_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist
							setCurrentPlaylist(playlist);

							// Add playlist id as an extra
							broadcastIntent.putExtra(Podcast24788_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);

							// Broadcast the event
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Requester wants to persist the newly expanded playlist for
							// future use
							savePlaylist(playlist, playlistFilename);
						}
					}
					else {
						// Expansion failed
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
				// Handle a save playlist request
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// A request to cancel the current operation has been received
				this.cancelled = true;
				if (playlistStore != null) {
					// Stop the loader
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Request to stop the service
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
