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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * status change is mirrored into shared preferences, so the static helpers can answer without an
 * instance.
 */
public class Podcast24710_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Podcast24710.PlaylistManager.";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String PREFERENCES = PACKAGE_NAME + ".Podcast24710.PlaylistManager";

	/**
	 * Static so the playlist outlives this instance, which the IntentService stops once its queue
	 * is empty.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast24710_PlaylistManager() {
		super("Podcast24710_PlaylistManager");
	}

	/**
	 * MAX_AGE_MILLISECS is set to 0 to turn the age check off. Without this extra, onHandleIntent
	 * would fall back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(final Context appContext, final String playlistFilename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, appContext, Podcast24710_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Load a playlist from a file.
	 *
	 * @param playlistFilename The playlist filename to load.
	 * @param maxAgeMillisecs  The maximum acceptable age of the playlist, measured from the playlist file's timestamp
	 *                         to the start of the load. If the playlist is older than this, it is ignored. Set this to 0 to
	 *                         skip the age check.
	 * @return The loaded playlist, or null if the playlist file could not be loaded for some reason.
	 */
	@SuppressWarnings("SameParameterValue")
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStartTime = System.currentTimeMillis();

				loader.load(this, playlistFilename);

				//Only assess a load that was neither paused nor cancelled
				if (!loader.isPending() && !loader.isCancelled()) {
					//Assess list age against max acceptable list age
					boolean expired = false;

					// Age is measured from the file timestamp to the start of the load. For
					// example, a load starting at 10000 on a file stamped 4000 gives an age of
					// 6000 ms.
					long listAgeMillisecs = loadStartTime - loader.timestamp;
					// A max age of zero or less skips the check. When the check is on, a negative
					// age (a file stamped in the future) also counts as expired.
					if (maxAgeMillisecs > 0) {
						//Check age vs. max acceptable age
						if ((listAgeMillisecs < 0) || (listAgeMillisecs > maxAgeMillisecs)) {
							expired = true;
						}
					}

					// Only a list that has not expired becomes the result. A stale list leaves
					// null, so the caller broadcasts PLAYLIST_NOT_LOADED.
					if (expired == false) {
						//List is not expired, so tell the rest of the application to in future refer to this playlist
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						//Inform the audio service of the new playlist
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						//Playlist expired
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the load was paused, cancelled, stale or failed. A paused or cancelled load
		// leaves the status unchanged here.
		return loadedPlaylist;
	}

	/**
	 * Get the current playlist status from preferences.
	 *
	 * @param contextWrapper A ContextWrapper with access to the shared preferences
	 * @return The current status, or PlaylistStatus.UNKNOWN if no status could be read
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// A stored name that matches no constant makes valueOf throw instead of returning
				// UNKNOWN.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Send out a local broadcast to notify recipients that the playlist has been saved
	 *
	 * @param filename The filename the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent localBroadcast = new Intent();
		localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(localBroadcast);
	}

	/**
	 * Send out a local broadcast to notify recipients that an error has occurred
	 *
	 * @param filename   The filename in use at the time of the error
	 * @param playlistId The playlist ID in use at the time of the error
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent localBroadcast = new Intent();
		localBroadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status field as it is when called, so callers set the status
		// first.
		localBroadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			localBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			localBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(localBroadcast);
	}

	/**
	 * Write the current status to preferences.
	 *
	 * @param preferenceKey The key identifying the preference to write the status to
	 * @param status        The status to write to the shared preferences file
	 */
	private void writeStatusPreference(String preferenceKey, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceKey, status.name());
				// commit writes synchronously, so the new status is in preferences before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Remember the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save the current playlist to a file.
	 *
	 * @param playlist The playlist to save
	 * @param filename The filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			//Prepare for save
			setStatus(PlaylistStatus.SAVING);
			// The saver replaces the loader field so a CANCEL can reach it. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			final Playlist.PlaylistLoader saver = loader;
			if (saver == null) {
				return;
			}
			try {
				//Ok to save
				saver.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				//Send a broadcast to notify consumers of the save
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//Something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every state change goes through here so the field and the preference never disagree.
	 */
	private void setStatus(final PlaylistStatus status) {
		//Set the status property in this service
		this.status = status;

		//Set preference to match
		writeStatusPreference("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return Podcast24710_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Reads the preference, not the field, so it works from any context without an instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Ensure any blocked code in the loader is interrupted
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					//Loader is blocked somewhere
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				//Expander is blocked somewhere
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				//Load action. Set status to indicate playlist load in progress.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// createLoadIntent always sets 0. Other senders that omit the extra get a one-day
				// limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
					//ok to proceed
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					//Load is complete.
					//Is the load operation currently cancelled or paused? Don't permit a broadcast if the operation is paused or cancelled.
					if ((cancelled == false) && ((loader == null) || (loader.isPending() == false)) && ((expander == null) || (expander.isCancelled() == false))) {
						//Load operation appears to have completed truly, i.e. not cancelled and not paused

						if (playlist != null) {
							//Playlist loaded ok
							if (playlist != null) {
								final Intent localBroadcast = new Intent();
								localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getLoadedPlaylist see the new list.
								setCurrentPlaylist(playlist);
								localBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
								localBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(localBroadcast);
							}
						} else {
							//Playlist could not be loaded, e.g. stale, not found or unreadable

							//Send a local broadcast to inform other entities in the application
							final Intent localBroadcast = new Intent();
							localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is normally NOT_FOUND, STALE or ERROR_LOADING as set by
							// loadPlaylist, which lets receivers tell the cause.
							localBroadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							localBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
							broadcastManager.sendBroadcast(localBroadcast);
						}
					} else {
						//Operation was cancelled at some point
						//Cancelled + loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);

					}

				} else {
					//No filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				//Extract the playlist to expand
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The id is captured up front for the error broadcasts below.
					final String playlistId = playlist.id;

					//Playlist may optionally be saved after expanding, if requested and the filename is not empty.
					boolean savePlaylistAfterExpand = false;

					//Default return value
					Playlist expandedPlaylist = null;

					//Load the raw resource data for the expansion
					final int expandFileResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int expandTitleResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int expandDescriptionResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int expandTrackTypeResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// An empty filename disables the save. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					if (("".equals(saveFilename) == false) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
						savePlaylistAfterExpand = true;
					}

					if (cancelled == false) {
						if (playlist != null) {
							//Get a handle to resources for this package
							final Resources resources = getResources();

							if (resources != null) {
								// Assigned to the field before expanding so a CANCEL from
								// onStartCommand can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									//Load raw string resources
									final String[] expandedFiles = resources.getStringArray(expandFileResId);
									final String[] expandedTitles = resources.getStringArray(expandTitleResId);
									final String[] expandedDescriptions = resources.getStringArray(expandDescriptionResId);
									final String[] expandedTrackTypes = resources.getStringArray(expandTrackTypeResId);

									//The expander has the playlist's id and title from its constructor
									final Playlist.PlaylistExpander playlistExpander = expander;

									//Expand the playlist with the expansion items as specified
									expandedPlaylist = playlistExpander
											.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
											.build();
								}
							}
						}
					} else {
						//Operation was cancelled before the expansion started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}

					//Is the playlist cancelled or paused?
					if (((expander != null) && (expander.isCancelled()))) {
						//Set playlist status to an expansion-specific cancelled state
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						//Broadcast an informative error, including the playlist id
						broadcastError(null, playlistId);
					} else {
						//Expand was not cancelled or paused

						if (expandedPlaylist != null) {
							//Completed with categories and tracks as expected.
							setStatus(PlaylistStatus.EXPANDED);

							//Inform the audio service of the expansion
							AudioService.onPlaylistExpanded(expandedPlaylist);

							//Also notify all consumers
							if (expandedPlaylist != null) {
								final Intent localBroadcast = new Intent();
								localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers read the expanded list.
								setCurrentPlaylist(expandedPlaylist);
								//Add playlist ID to event extras
								localBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(localBroadcast);
							}

							//Save the expanded playlist out to persistent storage?
							if (savePlaylistAfterExpand) {
								// Runs after the EXPANDED broadcast. The status then moves on to
								// SAVING and ends at SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else {
							//Failure - not a cancellation, pause or interruption

							//Set playlist status to an expansion-specific error state
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							//Broadcast an informative error, including the playlist id
							broadcastError(null, playlistId);
						}
					}
				} else {
					//No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				//Save playlist file
				setStatus(PlaylistStatus.SAVING);

				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));

			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				//Cancellation is handled in onStartCommand


			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread. onHandleIntent would only see it after
			// the current work finished.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;

				//Interrupt any blocked code in the loader or expander
				if (loader != null) {
					//Interrupt any blocking operation in the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					//Interrupt any blocking operation in the expander
					expander.cancel();
				}

				// Requests a stop, which leads to onDestroy cancelling any loader or expander
				// still blocked.
				stopSelf();
			}
		}

		// The intent is still queued. The CANCEL branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
