/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests are caught in onStartCommand on the main thread so they can act during
 * long work. Each step records its PlaylistStatus both in a volatile field and in shared
 * preferences, so the static query methods can report progress without a service instance. The
 * playlist in use lives in a static field shared by every instance: LOAD fills it, EXPAND reads
 * and replaces it, and SAVE writes it to a file. Results go out as local broadcasts carrying
 * filename, playlist id or status extras.
 */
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
 * PlaylistManager - Service Class
 * PlaylistManager loads, expands and saves playlist files.
 * 
 * PlaylistManager is an IntentService (has a worker thread and stops itself when there is no more work to do) and can be controlled by
 * sending Intents requesting different actions. When significant events occur, such as a playlist being loaded, PlaylistManager sends
 * a local Broadcast Intent so that other components of the app can receive it. The current status is also kept in shared preferences.
 */

public class Podcast39677_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each short-lived service instance; it is replaced on a successful load
	 * or expansion and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; volatile so each
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request from the main thread; the worker thread checks it after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for both loading and saving, so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Podcast39677_PlaylistManager() {
		super("Podcast39677_PlaylistManager");
	}

	/**
	 * Builds a start up Intent for loading a playlist file.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The filename of the playlist file to load.
	 * @return The start up Intent with parameter information for loading a playlist file, irrespective of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		// Passing 0 as the maximum age makes loadPlaylist accept the file however old it is;
		// without this extra, onHandleIntent would default to one day.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.action.LOAD", null, context,
				Podcast39677_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return (intent);
	}

	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.";
	}

	/**
	 * Loads a playlist file specified by filename, if it is not too old.
	 * 
	 * @param filename
	 *            The filename of the playlist file to load.
	 * 
	 * @param maxAgeMillis
	 *            The maximum age of the file in milliseconds that should be considered acceptable. If the file is older than this age
	 *            the status is set to STALE and no playlist is returned. Specifying a maxAgeMillis value of 0 or less, takes this
	 *            restriction out and causes the file to be loaded irrespective of its age.
	 * @return The playlist loaded from filename, or null if the file is stale, unable to be loaded or if loading was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		long now;
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// The loading was cancelled or failed.
				} else {
					// Example: with maxAgeMillis of one day (86,400,000) and a file timestamp
					// 90,000,000 ms before now, the age exceeds the limit and the status becomes
					// STALE; a timestamp later than now gives a negative age, which is also STALE
					// unless maxAgeMillis is 0 or less.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent runs its
						// cancellation check and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (loadedPlaylist);
	}

	/**
	 * Lets other components query progress from the persisted value without a running service; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		preferences = contextWrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf needs a name matching a PlaylistStatus constant; saveStatus stores
			// status.name(), which matches.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}

	private void broadcastPlaylistSaved(final String filename) {

		Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the status currently held in the field, so setStatus must be called before this; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the playlist status to shared preferences.
	 * 
	 * @param key
	 *            The name of the shared preference.
	 * @param status
	 *            The status of the playlist, e.g. LOADING, EXPANDED, SAVED, etc.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker thread
				// moves on and readStatus elsewhere sees it.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING and
	 * an ERROR broadcast, just as an IOException does.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		boolean success = false;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Putting the save loader in the shared field lets onDestroy see it, and onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Updates the in-memory and persisted status together, so the field and preferences agree.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return (loadedPlaylist);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {

		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Derived from the persisted status, so the answer reflects the last step any instance
	 * recorded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every broadcast
		// method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Saving is not cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.action.LOAD".equals(action)) {

				Playlist playlist = null;
				// The status stays LOADING until loadPlaylist or one of the branches below sets a
				// result.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent omits the age; createLoadIntent always
				// supplies 0.
				long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a CANCEL that arrives during
					// loading reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored statically before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.action.EXPAND".equals(action)) {

				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the playlist most recently loaded or expanded; with none, the request
				// ends in ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {

					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing and is passed
					// straight to getStringArray.
					int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
					// that is not empty; a null filename passes this test, and savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !("".equals(filename))
							&& intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							// The expander goes into the field before the arrays are read, so a
							// CANCEL handled in onStartCommand can reach it during expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Author, description and image are copied from the loaded
								// playlist, because the constructor takes only the id and title.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, cancellation takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast
							// and before the optional save.
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Unable to expand the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; this request writes the static current
				// playlist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the current job finishes.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to the cleanup in
				// onDestroy.
				stopSelf();
			}
		}

		// super still queues the intent for onHandleIntent, where the CANCEL branch does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}
}
