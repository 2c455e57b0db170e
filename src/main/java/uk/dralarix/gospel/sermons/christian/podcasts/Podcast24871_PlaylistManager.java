package uk.dralarix.gospel.sermons.christian.podcasts;

import static uk.dralarix.gospel.sermons.christian.podcasts.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist loading, expanding
 * and saving actions, requested by an {@link Intent} with an "action". A caller
 * passes as arguments any additional information as key/value pair "extras" in
 * the {@link Intent}. Because {@link IntentService} extends
 * {@link android.app.Service}, it can be stopped; to do this, it must be
 * re-started with an Intent whose action is {@link #ACTION_CANCEL}.
 * <p>
 * Results or other information are obtained by classes registered to listen for
 * Intent actions from this class.
 */
public class Podcast24871_PlaylistManager extends IntentService {

	// Action IDs
	private final static String ACTION_PREFIX =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.";
	/**
	 * Every action and broadcast id is built on ACTION_PREFIX, and onHandleIntent matches whole
	 * strings, so changing the prefix changes every id at once.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Name of the shared preferences holding the status
	private final static String PREFERENCES_NAME =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager";
	
	// "Extra" identifiers
	final static String EXTRA_FILENAME =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast ids
	final static String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	final static String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	final static String EXTRA_PLAYLIST_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	
	/**
	 * These fields are written on the IntentService worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread, so they must stay volatile.
	 */
	private volatile Playlist.PlaylistLoader loader; // volatile to be accessed from other threads
	private volatile Playlist.PlaylistExpander expander; // volatile to be accessed from other threads
	private volatile PlaylistStatus status = UNKNOWN; // volatile to be accessed from other threads
	/**
	 * Set only in onStartCommand. Once true, it stays true for the life of this service instance.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which stops when its queue is empty.
	 * It is shared with callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast24871_PlaylistManager() {
		// IntentService handles queued intents one at a time, in order, on a single worker thread
		// with this name.
		super("Podcast24871_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} containing the {@link #ACTION_LOAD} action and
	 * filename, that this class will handle.
	 * <p>
	 * The {@link #onHandleIntent(Intent)} method obtains this additional
	 * information from the {@link #EXTRA_FILENAME} extra.
	 * 
	 * @return An action
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast24871_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, overriding the one-day default that onHandleIntent would
		// otherwise use.
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

	/**
	 * @return this classes action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param maxAge
	 *            The maximum age of the loaded playlist. If the playlist is
	 *            older, it is not used. If the maxAge is zero or less, the age
	 *            is not checked.
	 * @param filename
	 *            The filename
	 * @return The playlist, null if loading did not complete, the playlist was
	 *         stale or an I/O error occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;

		// The loader is stored in the field before loading starts so that onStartCommand and
		// onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// to be used later for computing playlist age
			long timeNow = System.currentTimeMillis();

			// Load the playlist file
			loader.load(this, filename);

			// If loading did not complete should return now
			if (loader.isCancelled() || loader.hasFailed()) {
				// Returns without setting a status, so the status stays as the caller set it. The
				// caller then checks the cancel flags itself.
				return null;
			} else {
				// Check to see if the playlist found is too old
				long age = timeNow - loader.timestamp;
				// Example: maxAge is 86,400,000 (one day) and the timestamp is 25 hours before
				// timeNow. Age is then 90,000,000, so the playlist is STALE. A negative age
				// (timestamp after timeNow) also counts as stale. A maxAge of 0 or less skips the
				// check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(STALE);
					return null; // better not to use than a stale one
				}
			}

			playlist = loader.getPlaylist(this);
			setStatus(FRESH);
			// AudioService is told before the LOADED broadcast is sent from onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			// This must be caught before IOException, its superclass, so that a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(NOT_FOUND);
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(ERROR_LOADING);
			return null;
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN if none was written. The stored
	 * string must be a PlaylistStatus name, or valueOf throws IllegalArgumentException. Renaming a
	 * constant therefore breaks values already stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;

		SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can only tell which failure happened from this status name.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value straight away.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast24871_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Every break falls through to the ERROR_SAVING broadcast. Only a successful save returns
		// early.
		do {
			if (playlist == null) break;
			if (filename == null || "".equals(filename)) break;
			setStatus(SAVING);
			// This reuses the loader field. onDestroy leaves it running while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} while (false);
		setStatus(ERROR_SAVING);
		broadcastError(filename, (String) null);
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step. The "STATUS" key must match the
	 * one readStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Convenience accessor to see if this class is currently expanding a
	 * playlist.
	 * 
	 * @param contextWrapper
	 *            The calling context
	 * @return Whether the current action is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == EXPANDING);
	}

	/**
	 * Convenience accessor to see if this class is currently loading or
	 * expanding a playlist
	 * 
	 * @param contextWrapper
	 *            The calling context
	 * @return Whether the current action is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == LOADING || status == EXPANDING);
	}
	
	/**
	 * Convenience accessor to see if this class is currently saving or
	 * expanding a playlist
	 * 
	 * @param contextWrapper
	 *            The calling context
	 * @return Whether the current action is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == SAVING || status == EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed.
		if (status != SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intent handler. Loads a playlist if the action is
	 * {@link #ACTION_LOAD}, expands the playlist if the action is
	 * {@link #ACTION_EXPAND}, or saves it if the action is
	 * {@link #ACTION_SAVE}. Passes as arguments the information from
	 * the {@link Intent}'s extras.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD ACTION
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent always
				// supplies 0, so this default applies only to intents built some other way.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						1000 * 60 * 60 * 24); // 1 day
				do {
					// Fail early if filename blank
					if (filename == null || "".equals(filename)) {
						setStatus(ERROR_LOADING);
						broadcastError(filename, (String) null);
						break;
					}
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: if any cancel flag is set, even a loaded
					// playlist is dropped and CANCELLED_LOADING is reported.
					if (!cancelRequested
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// Send broadcast if playlist loaded
						if (playlist != null) {
							// The break leads to the LOADED broadcast below. currentPlaylist is
							// replaced only on this path.
							break;
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS,
									status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							return;
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, (String) null);
						return;
					}
				} while (false);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			
			// EXPAND ACTION
			if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist targetPlaylist = null;
				// Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist
				// must come first. Otherwise ERROR_EXPANDING is broadcast with no ids.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int files_res_id = 0;
					int titles_res_id = 0;
					int descriptions_res_id = 0;
					int track_types_res_id = 0;
					// All four ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					files_res_id =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist =
							!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					do {
						if (cancelRequested) {
							setStatus(CANCELLED_EXPANDING);
							broadcastError((String) null,
									sourcePlaylist.id);
							break;
						}
						if (sourcePlaylist == null) {
							break;
						}
						Resources resources = getResources();
						if (resources == null) {
							break;
						}
						// Stored in the field before expand runs so that a cancel from
						// onStartCommand or onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.title);
						if (expander == null) {
							break;
						}
						final String[] files = resources
								.getStringArray(files_res_id);
						final String[] titles = resources
								.getStringArray(titles_res_id);
						final String[] descriptions = resources
								.getStringArray(descriptions_res_id);
						final String[] track_types = resources
								.getStringArray(track_types_res_id);
						// The expanded playlist takes its URL templates and base URL from the
						// source playlist.
						expander.description = sourcePlaylist.description;
						expander.author =
								sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.category =
								sourcePlaylist.category;
						targetPlaylist = expander.expand(files, titles,
								descriptions, track_types)
								.build();
					} while (false);
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (targetPlaylist != null) {
						setStatus(EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(targetPlaylist);
						if (targetPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = targetPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									targetPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, moving the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(targetPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
				return;
			}

			// SAVE ACTION
			if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// If currentPlaylist is null or the filename is blank, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			// CANCEL ACION
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand. By the time the intent reaches this point
				// there is nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Interrupt everything - nothing else that we do makes sense
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
