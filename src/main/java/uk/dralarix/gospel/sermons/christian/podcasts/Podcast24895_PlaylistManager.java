/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Progress is kept as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so other components can query
 * it through readStatus and the is* helpers. A loaded or expanded playlist is stored in the static
 * currentPlaylist. EXPAND and SAVE read that static, so a load or a setCurrentPlaylist call has to
 * come first. Cancel requests skip the queue in onStartCommand, which sets a flag and cancels
 * whichever loader or expander is live.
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
 * Background service to handle the loading, expansion and saving of playlists
 */
public class Podcast24895_PlaylistManager extends IntentService {

	// Globals
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by onStartCommand on a CANCEL intent and not reset anywhere in this class,
	 * so LOAD and EXPAND requests handled later by the same instance report cancellation.
	 */
	private volatile boolean		cancelled;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist			currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;

	/**
	 * This prefix, minus its trailing dot, is also the SharedPreferences file name used by
	 * saveStatus and readStatus. Extras use the shorter EXTRA_PREFIX, so the two prefixes differ.
	 */
	private static final String		ACTION_PREFIX			= "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.";
	private static final String		EXTRA_PREFIX			= "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

	// Default maximum age of a loaded playlist (one day)
	private static final long		AUTO_REFRESH_MILLISECS	= DateUtils.DAY_IN_MILLIS;

	// Actions
	private static final String		ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	private static final String		ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";

	// Intent parameters
	private static final String		EXTRA_FILENAME			= EXTRA_PREFIX + "extra.FILENAME";
	private static final String		EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * When a LOAD intent lacks this extra, the maximum age defaults to one day. A value of zero or
	 * less turns off the age check in loadPlaylist.
	 */
	private static final String		EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Notifications for the UI
	private static final String		BROADCAST_PREFIX		= ACTION_PREFIX + "broadcast.";
	private static final String		BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String		BROADCAST_PLAYLIST_LOADED= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String		BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String		BROADCAST_ERROR			= BROADCAST_PREFIX + "ERROR";
	private static final String		EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String		EXTRA_STATUS			= EXTRA_PREFIX + "extra.STATUS";

	// Constructor
	public Podcast24895_PlaylistManager() {
		super("Podcast24895_PlaylistManager");
	}

	// Getters
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Build an Intent to load a playlist */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check, so a playlist file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Broadcast that the playlist has been saved
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Load a Playlist from the specified file */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) { return playlist; }
		try {
			// The clock is read before the load starts, so the age is measured from when loading
			// began.
			long millisecsNow = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled or failed load returns null without changing the status, which stays as
			// the caller left it (LOADING).
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { return playlist; }
			long ageMillisecs = millisecsNow - playlistLoader.timestamp;
			// Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives
			// STALE and a null result. A timestamp in the future gives a negative age, which is
			// also treated as stale.
			if (maxAgeMillis > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// This point is reached only for a fresh, successful load, and only then is
			// AudioService told about the playlist.
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// This handler must come before the IOException one, because FileNotFoundException is
			// a subclass of IOException. The null return makes the caller broadcast NOT_LOADED
			// with this status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** Save a Playlist to the specified file */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A missing playlist or an empty filename fails at once with ERROR_SAVING, and no file is
		// touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is stored in the shared field. onDestroy leaves it alone while the
			// status is SAVING, so a save is not interrupted.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) { return; }
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Save the playlist processing status
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Each change is persisted, so readStatus in any context sees the same value as this
		// instance.
		saveStatus("STATUS", newStatus);
	}

	// Save a piece of information
	private void saveStatus(String key, PlaylistStatus newStatus) {
		// The name must match the one readStatus builds, or the two would read and write different
		// preference files.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/** Read the playlist processing status */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is a constant name written by saveStatus. valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Broadcast that an error has occurred
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns which failure happened from the status name, for example
		// ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	// Set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// True if the playlist is expanding
	static boolean isExpanding(ContextWrapper wrapper) {
		// This reads the persisted status, not the field, so it works from any ContextWrapper
		// without a reference to a running service.
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	// True if the playlist is either loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	// True if the playlist is either saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	// Lifecycle
	@Override
	public void onCreate() {
		super.onCreate();
		// Each broadcast method relies on this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/** Cancel any current operations when this service is stopped */
	@Override
	public void onDestroy() {

		// Cancel any load, but don't stop saves
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly. Its load, or the caller, then
			// sees isCancelled.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel any expansion
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Long-running tasks are run in here, in a background thread
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if (intent == null) { return; }
		final String action = intent.getAction();

		// Load playlist
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so observers see the request as
			// soon as it starts.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_REFRESH_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is caught by any of three routes: the service flag, the loader's
				// state, or a still-cancelled expander left over from an earlier EXPAND.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent intentApp = new Intent();
						intentApp.setAction(BROADCAST_PLAYLIST_LOADED);
						intentApp.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is set before the broadcast, so receivers can call
						// getCurrentPlaylist straight away.
						Podcast24895_PlaylistManager.setCurrentPlaylist(playlist);
						intentApp.putExtra(EXTRA_FILENAME, filename);
						intentApp.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentApp);
					}
				} else {
					Intent intentApp = new Intent();
					intentApp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentApp.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a failed load.
					intentApp.putExtra(EXTRA_STATUS, status.name());
					intentApp.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentApp);
				}
			}
		}

		// Expand a playlist
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static is copied to a local, so a setCurrentPlaylist call made during expansion
			// does not change the input.
			final Playlist inputPlaylist = currentPlaylist;
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {

				// Get expander parameters
				Playlist expandedPlaylist = null;
				String playlistId = inputPlaylist.id;
				// Each resource id defaults to 0 when absent. The caller must supply all four
				// array ids for getStringArray to resolve them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than "". A null filename passes this
				// test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveNotLoad = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

				// Expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistId, inputPlaylist.title);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the input playlist, so the expanded
								// playlist keeps its description, category, author and image.
								playlistExpander.description = inputPlaylist.description;
								playlistExpander.category = inputPlaylist.category;
								playlistExpander.author = inputPlaylist.author;
								playlistExpander.imageUrl = inputPlaylist.imageUrl;
								expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked before success, so a cancel during expand wins over any
				// playlist it returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intentApp = new Intent();
						intentApp.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentApp.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the input as the current playlist, so a
						// later SAVE writes the expanded version.
						Podcast24895_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						intentApp.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentApp);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on from
					// EXPANDED to SAVED or ERROR_SAVING.
					if (saveNotLoad) { savePlaylist(expandedPlaylist, filename); }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}

		// Save the current playlist
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever currentPlaylist holds when the request reaches the worker, and
			// that may be null.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}

		// Cancel any current operation
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/** Handle cancel requests as soon as they arrive */
	@Override
	public int onStartCommand(Intent intent, int dummy, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued. This
		// lets a cancel act while the worker is still busy.
		String action = (intent == null) ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The CANCEL intent is still passed to super and queued, and onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, dummy, startId);
	}

}
