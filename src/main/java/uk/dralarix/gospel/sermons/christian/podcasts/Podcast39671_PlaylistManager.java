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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast39671_PlaylistManager extends IntentService {
	/**
	 * App-wide playlist shared by every instance. A successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE read it. It is null until the first success.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept in step with shared preferences by setStatus. Volatile because onDestroy and
	 * onStartCommand run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand on the main thread, and read by the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Applies only when a LOAD intent lacks the extra. createLoadIntent always passes 0, which
	 * skips the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	
	public static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Creates an {@link Intent} which asks this service to load the playlist
	 * from the given file, without checking the age of the file.
	 *
	 * If the load fails, a broadcast carrying the reported status is sent; if it
	 * succeeds, the loaded playlist becomes the shared playlist and a loaded
	 * broadcast is sent.
	 * @param filename
	 * 			The filename of the playlist file to use.
	 * @param context
	 * 			The {@link Context} to use.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39671_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero reaches loadPlaylist's maxAgeMillis <= 0 branch, so even an old file is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		// Broadcast actions are built by appending to this, so it must stay equal to the
		// ACTION_PLAYLIST_* prefix. For example, prefix + "broadcast.ERROR" equals
		// ACTION_PLAYLIST_ERROR.
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.";
	}

	/** Creates a PlaylistManager with a named background thread. */
	public Podcast39671_PlaylistManager() {
		super("Podcast39671_PlaylistManager");
	}

	/**
	 * Loads a playlist file.
	 * @param filename
	 * 			the playlist filename.
	 * @param maxAgeMillis
	 *            the maximum age in milliseconds of the playlist file. Zero or
	 *            negative skips the age check; otherwise a file that is older
	 *            (or dated in the future) is reported as stale and not loaded.
	 * @return the loaded playlist, or null if any problems occur.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before opening, so time spent opening does not count toward
				// the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null without changing status, so status stays as the caller set it.
				// onHandleIntent then reports cancellation or PLAYLIST_NOT_LOADED.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				final long lastModified = playlistLoader.timestamp;
				// A file modified 30 hours ago gives 108,000,000 ms, which is over the 86,400,000
				// ms default, so it is STALE. A negative age (timestamp ahead of the clock) is
				// also STALE.
				final long playlistAge = currentTimeMillis - lastModified;
				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					// FRESH is set only after load returns. If load throws, one of the catches
					// below sets the status instead.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// Kept apart from ERROR_LOADING so receivers can tell a missing file from a read
				// failure via EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Loads the current status of the playlist (UNKNOWN, ERROR_LOADING etc...)
	 * which was stored in shared preferences.
	 * @return the playlist load status.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at send time, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the playlist status into shared preferences, to allow easy access
	 * from other threads even if this service is terminated.
	 * @param key
	 * 			The shared preferences key to put it under
	 * @param status
	 * 			the playlist status to store
	 */
	private void putStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so other components calling loadStatus see the new value
		// before the following broadcast goes out.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sets the shared static (app-wide) playlist.
	 * @param playlist
	 * 			the new shared playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves a loaded and expanded playlist to a file.
	 * @param playlist
	 *            the playlist to save.
	 * @param filename
	 *            the filename to use.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path. That path is reached only on bad input or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status of this playlist to the passed-in value, which also
	 * stores it in shared preferences.
	 * @param status
	 * 			the current playlist status value (e.g. ERROR_LOADING).
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds this service's broadcasts; the preference copy serves other components
		// through loadStatus.
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Returns the current app-wide static shared playlist.
	 * @return
	 * 		the shared playlist, or null if none has yet been loaded/expanded and set.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Checks if this PlaylistManager is currently expanding the shared playlist.
	 * The value is stored in shared preferences so can be called from anywhere without
	 * having to hold a reference to the playlist or PlaylistManager.
	 * @param activity
	 * 			the calling activity, widget etc... 
	 * @return
	 * 			true if the shared playlist is still in the process of being expanded.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if this PlaylistManager is currently loading or expanding the shared playlist.
	 * The value is stored in shared preferences so can be called from anywhere without
	 * having to hold a reference to the playlist or PlaylistManager.
	 * @param activity
	 * 			the calling activity, widget etc... 
	 * @return
	 * 			true if the shared playlist is still in the process of being loaded/expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if this PlaylistManager is currently saving or expanding the shared playlist.
	 * The value is stored in shared preferences so can be called from anywhere without
	 * having to hold a reference to the playlist or PlaylistManager.
	 * @param activity
	 * 			the calling activity, widget etc... 
	 * @return
	 * 			true if the shared playlist is still in the process of being saved/expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so destroying the service does not interrupt a
		// file write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check so isLoadingOrExpanding reports true
				// immediately.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled 
							|| ((playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getSharedPlaylist see
							// the new playlist.
							Podcast39671_PlaylistManager.sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when opening
						// failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Podcast39671_PlaylistManager.sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four IDs must be supplied. A missing one reaches getStringArray as 0,
					// which is not a valid resource ID, and the call throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saving can be requested with no
					// filename. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carry the playlist's own settings over to the expanded playlist
								playlistExpander.source = playlist.source;
								playlistExpander.description = playlist.description;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// cancel() may be called from the main thread during building, so this is
					// checked after build returns.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers see the expanded playlist.
							Podcast39671_PlaylistManager.sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast. Status then moves to SAVING, then to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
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
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Podcast39671_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect immediately instead of waiting behind queued work. onHandleIntent later
		// ignores the CANCEL intent because no branch matches it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
