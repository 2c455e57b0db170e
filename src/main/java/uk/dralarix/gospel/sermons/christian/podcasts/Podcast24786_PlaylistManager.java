package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Podcast24786_PlaylistManager extends IntentService {

	/** Current playlist object. */
	private static Playlist currentPlaylist;

	/** Current status of this manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Sends broadcasts local to this application. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** Loads and saves playlist data. */
	private volatile Playlist.PlaylistLoader loader;

	/** Expands a playlist from resource arrays. */
	private volatile Playlist.PlaylistExpander expander;

	/** Set when a cancel request arrives. */
	private volatile boolean cancelled;

	/**
	 * Default constructor.
	 */
	public Podcast24786_PlaylistManager() {
		super("Podcast24786_PlaylistManager");
	}

	/**
	 * Creates an Intent for loading a playlist from saved internal data.
	 * @param context Context for the Intent.
	 * @param filename Name of the saved file to load.
	 * @return Newly-created Intent with preset configuration.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service. Action and broadcast names are the prefix plus a
		// suffix, and onHandleIntent matches them the same way.
		Intent itnt = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Podcast24786_PlaylistManager.class);
		itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started here never
		// reports STALE. The 24-hour default in onHandleIntent applies only when this extra is
		// absent.
		itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return itnt;
	}

	/**
	 * Gets the common prefix for the action and broadcast names used with
	 * this class.
	 * @return Prefix for action and broadcast names.
	 */
	public static String getActionPrefix() {
		// Extra keys are written out separately and use "PlaylistManager.extra." without
		// "Podcast24786.", so receivers must use those exact strings.
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.";
	}

	/**
	 * Loads a playlist with the specified filename.
	 * @param filename Filename for loading.
	 * @param maxAgeMillisecsEpoch Maximum age of the saved data in
	 * milliseconds. If less than or equal to 0, the age is ignored.
	 * Otherwise, if the saved data is older than this (or its timestamp
	 * lies in the future), it will not be used, a status of stale will be
	 * saved, and null will be returned.
	 * @return Loaded playlist, or null if there was an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecsEpoch) {
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return loadedPlaylist;
		} // end if
		try {
			long currentTime = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled or failed load returns null without setting a status, so the status
			// stays as the caller set it (LOADING from onHandleIntent).
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return loadedPlaylist;
			} // end if
			long ts = this.loader.timestamp;
			// A negative age means the saved timestamp is in the future. Example: with maxAge
			// 86,400,000 (one day), data saved 90,000,000 ms ago is stale.
			long age = ((currentTime - ts));
			if ((maxAgeMillisecsEpoch > 0) && ((age < 0) ||
					(age > maxAgeMillisecsEpoch))) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			} // end if
			// FRESH is set, and AudioService is notified, only after the age check passes.
			loadedPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay first or
			// a missing file would be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // end try
		return loadedPlaylist;
	}

	/**
	 * Reads and returns the saved status.
	 * @param cw ContextWrapper for reading preferences.
	 * @return Saved PlaylistStatus, or UNKNOWN if not found.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must match the preferences name in saveStatusPref, or the static is... checks read a
		// different file.
		final String prefsKey = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager";
		SharedPreferences prefs = cw.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name. Renaming a constant makes
			// valueOf throw IllegalArgumentException for values saved earlier.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		} // end if
		return result;
	}

	/**
	 * Broadcasts a playlist saved event.
	 * @param filename File that was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent itnt = new Intent();
		itnt.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		itnt.addCategory(Intent.CATEGORY_DEFAULT);
		itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		// broadcastManager is assigned in onCreate, so broadcasts can only be sent after the
		// service is created.
		this.broadcastManager.sendBroadcast(itnt);
	}

	/**
	 * Broadcasts an error condition.
	 * @param filename Filename associated with the error, or null if
	 * PLAYLIST_ID should be specified instead.
	 * @param playlistId Playlist ID associated with the error condition.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent itnt = new Intent();
		itnt.setAction(getActionPrefix() + "broadcast.ERROR");
		itnt.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent with the error, so callers must call setStatus before
		// broadcastError.
		itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		} // end if
		if (playlistId != null) {
			itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // end if
		this.broadcastManager.sendBroadcast(itnt);
	}

	/**
	 * Saves status into preferences for retrieving when activity is
	 * resumed.
	 * @param key Key for saving.
	 * @param status Status to save.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// status as soon as setStatus returns.
				editor.commit();
			} // end if
		} // end if
	}

	/**
	 * Sets the current playlist.
	 * @param playlist Playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast24786_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the specified file.
	 * @param playlist Playlist to save.
	 * @param filename Filename to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename skips the save and falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} // end try
		} // end if
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status and saves it into preferences.
	 * @param status Status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is also persisted because the static is... methods read preferences, not this
		// field. They work with no service instance.
		saveStatusPref("STATUS", status);
	}

	/**
	 * Gets the current playlist, if any.
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast24786_PlaylistManager.currentPlaylist;
	}

	/**
	 * Determines whether a playlist is currently being expanded.
	 * @param cw ContextWrapper.
	 * @return Whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether a playlist is currently being loaded or expanded.
	 * @param cw ContextWrapper.
	 * @return Whether status indicates busy loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines whether a playlist is currently being saved or
	 * expanded.
	 * @param cw ContextWrapper.
	 * @return Whether status indicates busy saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates the service and initializes system components.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Get the manager for sending local broadcasts.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Overrides base method to do any final cleanup.
	 */
	@Override
	public void onDestroy() {
		// Cancel any pending loads or expands, except saves.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
			(this.loader.isPending() || this.loader.isRunning())) {
			// savePlaylist replaces loader, so loader may be either loading or saving. The SAVING
			// status is what stops a save from being cancelled here.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} // end if
		if ((this.expander != null) && (this.expander.isPending() ||
				this.expander.isRunning())) {
			this.expander.cancel();
		} // end if
		super.onDestroy();
	}

	/**
	 * Manages background tasks in an IntentService worker thread.
	 * @param intent Intent associated with the background task.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		// Handle the action requested.
		String action = intent.getAction();
		// Calling equals on the constant means a null action matches no branch.
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
					(1000L * 60L * 60L * 24L));
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // end if
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading and wins even when a playlist was returned.
			// cancelled is never reset, so later requests to this instance also report
			// cancellation.
			if (cancelled ||
				((this.loader != null) && this.loader.isCancelled()) ||
				((this.expander != null) && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} // end if
			if (playlist != null) {
				if (playlist != null) {
					// Broadcast to let any interested objects know that
					// the playlist has been loaded and is ready to use.
					Intent itnt = new Intent();
					itnt.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					itnt.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before broadcasting, so receivers can read it through
					// getCurrentPlaylist.
					Podcast24786_PlaylistManager.currentPlaylist = playlist;
					itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(itnt);
				} // end if
				return;
			} // end if
			// Could not load the saved playlist for some reason.
			// Broadcast a failure.
			Intent itnt = new Intent();
			itnt.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			itnt.addCategory(Intent.CATEGORY_DEFAULT);
			// The status explains the failure, for example STALE, NOT_FOUND or ERROR_LOADING.
			itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
			itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(itnt);
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Podcast24786_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} // end if
			// The id is captured early so the error broadcasts below can include it.
			String playlistId = playlist.id;
			// A missing resource ID defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException, so all four IDs must be supplied.
			int filenameResID = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypeResID = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// A null filename still passes this test. If saving is requested, savePlaylist then
			// reports ERROR_SAVING.
			boolean save = (!"".equals(filename)) &&
				intent.getBooleanExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Resources res;
			String[] filenames, titles, descriptions, trackTypes;
			Playlist loadedPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if ((playlist == null) || ((res = this.getResources()) == null)) {
				; // Do nothing
			} else {
				// Only id, name, title, rootPath, domain and artPath come from the current
				// playlist. The tracks come from the resource arrays.
				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				// Expand playlist from this loaded data.
				if (this.expander != null) {
					filenames = res.getStringArray(filenameResID);
					titles = res.getStringArray(titlesResID);
					descriptions = res.getStringArray(descriptionsResID);
					trackTypes = res.getStringArray(trackTypeResID);
					// Copy the remaining settings from the playlist.
					this.expander.imageUrl = playlist.imageUrl;
					// Add the tracks from the resource arrays and build
					// the expanded playlist.
					loadedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
				} // end if
			} // end if
			// Determine the status of the expander.
			if ((this.expander != null) && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} // end if
			if (loadedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the AudioService.
				AudioService.onPlaylistExpanded(loadedPlaylist);
				if (loadedPlaylist != null) {
					// Broadcast to let any interested objects know that
					// the playlist has been expanded and is ready to use.
					Intent itnt = new Intent();
					itnt.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					itnt.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before receivers are told.
					Podcast24786_PlaylistManager.currentPlaylist = loadedPlaylist;
					itnt.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(itnt);
				} // end if
				if (save) {
					// The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(loadedPlaylist, filename);
				} // end if
				return;
			} // end if
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVING is set before reading the playlist, so onDestroy will not cancel this
			// request.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Podcast24786_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand().
		} // end if
	}

	/**
	 * Overrides base method to mark a cancelled load or process.
	 * @param intent Intent with a cancellation action to process.
	 * @param flags Flags.
	 * @param startId Starting ID for this command.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives. That lets it cancel work already
		// running in onHandleIntent on the worker thread.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").
				equals(intent.getAction())) {
			this.cancelled = true;
			// Cancel any pending loads or expands.
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // end if
			if (this.expander != null) {
				this.expander.cancel();
			} // end if
			// Stop the service.
			stopSelf();
		} // end if
		// The cancel intent is still passed to the base class. It later reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
