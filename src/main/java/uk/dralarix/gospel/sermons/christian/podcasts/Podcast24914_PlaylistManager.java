/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each described by an intent action plus extras, and reports each outcome as a local broadcast.
 * Every step records a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so the static helpers can answer from any context without a service instance. A
 * successful load or expansion is passed to AudioService and kept in a static field that
 * getCurrentPlaylist exposes. Expansion and saving work on that stored playlist, so a load must
 * succeed first. Cancel intents are caught in onStartCommand on the main thread, which sets flags
 * that the worker checks.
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
 * An {@link IntentService} subclass for managing playlists in the background. Actions are sent to
 * this service as intents. When actions complete, this class uses
 * {@link android.support.v4.content.LocalBroadcastManager} to broadcast the result. Broadcast
 * actions include:
 * <ul>
 * <li>{@link #ACTION_BROADCAST_PLAYLIST_LOADED}
 * <li>{@link #ACTION_BROADCAST_PLAYLIST_NOT_LOADED}
 * <li>{@link #ACTION_BROADCAST_PLAYLIST_EXPANDED}
 * <li>{@link #ACTION_BROADCAST_PLAYLIST_SAVED}
 * <li>{@link #ACTION_BROADCAST_ERROR}
 * </ul>
 *
 */
public class Podcast24914_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name begins with PREFS_NAME followed by a dot, so getActionPrefix
	 * matches them all; the extra keys use a stem without Podcast24914 and do not share that
	 * prefix. STATUS is the preference key for the stored PlaylistStatus.
	 */
	private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.action.LOAD", ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.action.EXPAND", ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.action.CANCEL", ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.action.SAVE", ACTION_BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_LOADED", ACTION_BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_EXPANDED", ACTION_BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_SAVED", ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", ACTION_BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.ERROR", EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager", STATUS = "STATUS";
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	/**
	 * Reads the status that setStatus last stored in private preferences, and returns UNKNOWN when
	 * the key has never been written. It reads storage rather than the instance field, so it shows
	 * the latest step of whichever instance wrote last.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				Podcast24914_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(Podcast24914_PlaylistManager.STATUS))
			playlistStatus = PlaylistStatus.valueOf(pref.getString(
					Podcast24914_PlaylistManager.STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}
	/**
	 * Copy of the stored status for this instance; volatile because onHandleIntent writes it on
	 * the worker thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so once it is set, later loads
	 * and expands handled by this same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the last loaded or expanded playlist outlives each service instance and is shared
	 * with the static accessors; expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy may mark it cancelled from
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast below sends through it.
	 */
	private LocalBroadcastManager broadcaster;
	public Podcast24914_PlaylistManager() {
		super("Podcast24914_PlaylistManager");
	}
	/**
	 * Creates an intent to send a {@link #ACTION_LOAD} action.
	 *
	 * @param filename
	 *            The name of the file that contains the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Podcast24914_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is, overriding the
		// one-day default that onHandleIntent applies only when this extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; in that case it also marks the status FRESH and hands the playlist to
	 * AudioService. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the status unchanged when the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the measured age does not include the load
				// itself.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
				} else {
					// Check if we should load the existing file
					long age = timeNow - loader.timestamp;
					// && binds tighter than ||, so a limit of zero or less accepts any age, and
					// otherwise the age must lie between 0 and the limit. Example: timeNow 10,000
					// and timestamp 4,000 give an age of 6,000, which is FRESH under the one-day
					// default but STALE under a limit of 5,000; a timestamp later than timeNow
					// gives a negative age, which is STALE unless the limit is non-positive.
					if (maxAgeMillis <= 0 || age >= 0
							&& age <= maxAgeMillis) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit writes synchronously, so the value is stored before setStatus returns and the static
	 * helpers can read it at once.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(
				Podcast24914_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Not private, so code outside this service can also replace the playlist that expand and save
	 * act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves through a PlaylistLoader that wraps p, then broadcasts PLAYLIST_SAVED and returns. A
	 * null playlist, a null or empty filename, or an IOException each fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first to tell
	 * receivers what failed; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast to anyone listening
		Intent broadcast = new Intent();
		broadcast
				.setAction(Podcast24914_PlaylistManager.ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Podcast24914_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null)
			broadcast.putExtra(Podcast24914_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			broadcast.putExtra(Podcast24914_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		// Send the broadcast so anyone who needs to knows we've saved it
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Every status change goes both to the field and to preferences; the static is* helpers see
	 * only the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Like the two helpers below, answers from the stored status, so any component holding a
	 * context can ask without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialise the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load that is pending or running but leaves a save in progress alone, so destroying
	 * the service does not cut a write short; a pending or running expansion is cancelled in any
	 * state.
	 */
	@Override
	public void onDestroy() {
		// Shut down the loader if it's running
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Shut down the expander if it's running
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. LOAD needs a non-empty filename; EXPAND
	 * needs a playlist already stored by a load, plus four string-array resource ids; SAVE writes
	 * the stored playlist; CANCEL has no work here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast24914_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Podcast24914_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent
						.getLongExtra(
								Podcast24914_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// This local shadows the static field of the same name; the static field
					// changes only through setCurrentPlaylist below. The cancel check comes before
					// the result is used, so a playlist that loaded just before a cancel is
					// reported as CANCELLED_LOADING and not broadcast.
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMillis);
					// loadedPlaylist will be null if the file was not found, or
					// didn't load
					// correctly
					// Check if the loading operation was cancelled
					if (cancelled
							|| loader != null
							&& loader.isCancelled()
							|| expander != null && expander.isCancelled())
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					else if (loadedPlaylist != null) {
						// Send the broadcast so anyone who needs to knows
						// we've loaded the playlist
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(Podcast24914_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							setCurrentPlaylist(loadedPlaylist);
							broadcast
									.putExtra(
											Podcast24914_PlaylistManager.EXTRA_FILENAME,
											filename);
							broadcast
									.putExtra(
											Podcast24914_PlaylistManager.EXTRA_PLAYLIST_ID,
											loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						return;
					} else {
						// The loading wasn't cancelled, but the loading didn't
						// succeed
						Intent broadcast = new Intent();
						broadcast
								.setAction(Podcast24914_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING
						// from loadPlaylist, or still LOADING when the loader reported failure
						// without throwing.
						broadcast.putExtra(
								Podcast24914_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcast.putExtra(
								Podcast24914_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcaster.sendBroadcast(broadcast);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Reached only when the filename is null or empty; every other load outcome
				// returns above.
				broadcastError(filename, null);
			} else if (Podcast24914_PlaylistManager.ACTION_EXPAND
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Prepare variables for saving after expanding, if the
				// saving did not get cancelled
				String filename = null;
				// Expansion rebuilds the stored playlist; with none stored, it ends in
				// ERROR_EXPANDING and an error broadcast with neither a filename nor an id.
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Kept so the cancel and error broadcasts after expansion can name the
					// playlist.
					String playlistId = loadedPlaylist.id;
					// Get resources id values from the intent
					int filesResId = intent
							.getIntExtra(
									Podcast24914_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(
									Podcast24914_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									Podcast24914_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									Podcast24914_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					filename = intent
							.getStringExtra(Podcast24914_PlaylistManager.EXTRA_FILENAME);
					// A null filename also passes this test; a later save with it then ends in
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent
								.getBooleanExtra(
										Podcast24914_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false);
					Playlist newPlaylist = null;
					// When a cancel has already been flagged, the expansion is skipped entirely.
					if (cancelled) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.title);
							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an id that
								// names no string-array resource, including the default 0, so all
								// four extras must be sent.
								String[] filesArray = resources
										.getStringArray(filesResId);
								String[] titlesArray = resources
										.getStringArray(titlesResId);
								String[] descriptionsArray = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The repeat and shuffle modes are copied so the expanded playlist
								// keeps the settings of the one it replaces.
								expander.repeatMode = loadedPlaylist.repeatMode;
								expander.shuffleMode = loadedPlaylist.shuffleMode;
								newPlaylist = expander.expand(filesArray,
										titlesArray, descriptionsArray,
										trackTypes).build();
							}
						}
					}
					// Checked before newPlaylist, so an expansion cancelled while running is
					// reported as cancelled even when it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled while it was running
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (newPlaylist != null) {
						// Expansion was successful
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						// Send the broadcast so anyone who needs to knows we've
						// expanded the playlist
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(Podcast24914_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist before broadcasting, so receivers and
							// any later save or expand use the expanded version.
							setCurrentPlaylist(newPlaylist);
							broadcast
									.putExtra(
											Podcast24914_PlaylistManager.EXTRA_PLAYLIST_ID,
											newPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// An error occurred expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// Only a successful expansion reaches this point; the cancel and error
					// branches have already returned.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds; when nothing is stored, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
	 * takes effect while the worker is still busy instead of waiting its turn. The cancel intent
	 * still goes to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf lets the service be destroyed, which runs onDestroy's cancellation as
				// well.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
