/*
 * Runs playlist work one queued intent at a time on the IntentService worker thread: it loads a
 * playlist from a file, expands the current playlist from string-array resources, or saves it, and
 * reports each outcome by local broadcast. Every status change goes through setStatus, which also
 * stores it in shared preferences, so the static readStatus helpers can check progress from any
 * context without reaching the service. The static currentPlaylist links the steps: a successful
 * load or expansion stores its result there, and expand and save read from it. ACTION_CANCEL is
 * handled in onStartCommand on the main thread, which flags and cancels the running loader or
 * expander, so these fields are volatile.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * start/end playlist loaders and expanders, track their statuses etc.
 */
public class Podcast24942_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread in loadPlaylist, savePlaylist and the expand branch, and
	 * cancelled from the main thread in onStartCommand and onDestroy; each operation replaces it
	 * with a new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it on success.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preference file holding the last status under the STATUS key, written by writeStatus and
	 * read by readStatus.
	 */
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * In-memory copy of the stored status; broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and checked by the load and expand branches;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	public Podcast24942_PlaylistManager() {
		super("Podcast24942_PlaylistManager");
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names but not the EXTRA_ keys, which lack
	 * the Podcast24942 segment.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.";
	}

	/**
	 * Helper method to create an intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadService = new Intent(ACTION_LOAD, null, context,
				Podcast24942_PlaylistManager.class);
		loadService.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no limit in loadPlaylist, so a playlist loaded through this intent
		// is accepted however old it is; an intent without this extra gets the one-day default in
		// onHandleIntent.
		loadService.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadService;
	}

	/**
	 * Receivers tell a cancel from a failure by EXTRA_STATUS; the filename and id are added only
	 * when non-null, so either may be absent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when the loader has neither failed nor been cancelled and its
	 * timestamp is within maxAgeMillis; otherwise it returns null and sets STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged if the loader reports a cancel or failure
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the one-day default of 86,400,000 ms, a timestamp two days old gives an
					// age of 172,800,000, which is over the limit, so the status becomes STALE and
					// null is returned; a timestamp later than now gives a negative age, also
					// STALE unless maxAgeMillis is 0 or less.
					long age = now - loader.timestamp;
					// a max age of 0 or less accepts a playlist of any age
					if ((maxAgeMillis <= 0)
							|| ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader
								.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it as
						// currentPlaylist and sends BROADCAST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				_status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return _status;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus made after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Used internally to set the status and write it to the shared preferences
	 * at the same time
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, this.status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and reports ERROR_SAVING; on
		// success the status goes from SAVING to SAVED and BROADCAST_SAVED is sent, while an
		// IOException returns early and sends no saved broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}
				broadcastPlaylistSaved(filename);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads the stored status rather than the field, so it works from any context even when no
	 * service instance exists; a status left at LOADING, SAVING or EXPANDING still reads as in
	 * progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus _status = readStatus(context);
		return _status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus _status = readStatus(context);
		return _status == PlaylistStatus.LOADING
				|| _status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus _status = readStatus(context);
		return _status == PlaylistStatus.SAVING
				|| _status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any onHandleIntent runs, since every branch broadcasts through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// stop unfinished work, but let a running save finish
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is stopped by setting its state directly, while the expander has its own
			// cancel method.
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// onHandleIntent runs on the worker thread, one queued intent at a time, so load, expand
		// and save never overlap within this service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist loaded just before a cancel is
					// dropped and reported as CANCELLED_LOADING rather than as loaded.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// A null result with no cancel sends BROADCAST_NOT_LOADED, whose
						// EXTRA_STATUS tells why, for example STALE or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Without a current playlist the status becomes ERROR_EXPANDING and the error
				// carries neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through.
				Playlist current = currentPlaylist;
				if (current != null) {
					boolean saveAfterExpanding = false;
					// Captured before expanding, so error broadcasts carry the id of the playlist
					// that was being expanded.
					String playlistId = current.id;
					// Resource ids of four string arrays, read as 0 when absent; expand receives
					// the arrays as files, titles, descriptions, then track types.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because only an empty string is excluded;
					// savePlaylist later turns a null filename into ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						Resources resources;
						if ((resources = getResources()) != null) {
							expander = new Playlist.PlaylistExpander(
									current.id,
									current.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(files_res_id);
								String[] titles = resources
										.getStringArray(titles_res_id);
								String[] descriptions = resources
										.getStringArray(descriptions_res_id);
								String[] track_types = resources
										.getStringArray(track_types_res_id);

								// The expander is built from only the id and title, so the author,
								// description and image are copied over before expanding.
								expander.author = current.author;
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								playlist = expander.expand(files, titles,
										descriptions, track_types)
										.build();
							}
						}
					}
					// A cancel made while expand ran wins over a built playlist and gives
					// CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced with it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after BROADCAST_EXPANDED has been sent and moves the stored
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist stores SAVING again, or ERROR_SAVING when there is no current
				// playlist or filename.
				savePlaylist(Podcast24942_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// handled here rather than in onHandleIntent, which only runs
			// once the current task has finished
			if (ACTION_CANCEL.equals(action)) {
				// Unlike onDestroy, this cancels the loader even while a save is running; stopSelf
				// then ends the service.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
