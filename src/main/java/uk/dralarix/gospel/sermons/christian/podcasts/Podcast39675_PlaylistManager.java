/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and persisting a status name in private shared preferences so static
 * helpers can query progress from any ContextWrapper. A load request reads a file through
 * Playlist.PlaylistLoader, checks the data's age and stores the result in the static
 * currentPlaylist. An expand request builds a new playlist from four string-array resources plus
 * the current playlist's metadata, replaces currentPlaylist and can then save it, while a save
 * request writes currentPlaylist. Expand and save both read currentPlaylist, so a successful load
 * or a setCurrentPlaylist call must come first; cancel requests are acted on in onStartCommand on
 * the main thread, setting state the worker checks between steps.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39675_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Pref keys
	private static final String PREF_STATUS = "STATUS";

	// Intent extras
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Mirrors the persisted preference; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	// Playlist
	private volatile boolean cancelled;
	/**
	 * Replaced by each load, save or expand on the worker thread and cancelled from the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Current playlist
	private static Playlist currentPlaylist;

	// Default constructor
	public Podcast39675_PlaylistManager() {
		super("Podcast39675_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 *
	 * @param context the context
	 * @param filename the name of the playlist file
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// A max age of 0 makes loadPlaylist accept data of any age, whereas an intent without this
		// extra gets the one-day default in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39675_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the action prefix.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	/**
	 * Returns null whenever no playlist was accepted; status then tells why: STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Check age of data
					long ageMillis = now - loader.timestamp;
					// A timestamp later than now yields a negative age, which counts as stale
					// unless the limit is 0 or below.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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

	static PlaylistStatus readStatus(ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is ACTION_PREFIX without its trailing dot and must stay
		// identical to the one saveStatusPref writes.
		SharedPreferences preferences = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastSaved(String filename) {

		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carrying the current status lets receivers tell a cancellation from a failure.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {

		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call on another thread sees the new
				// status once setStatus returns.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		boolean error = true;
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The shared loader field holds the saver too; onDestroy leaves it alone while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				error = false;
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted preference never
	 * diverge.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatusPref(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {

		boolean expanding = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * These helpers read only the persisted status, so they work without a reference to a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {

		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {

		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// All broadcast methods use this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Loading is cancelled by setting the loader's state directly, and skipped during a save
		// so the file write is not cut short.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel expanding
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, data older than one day (86,400,000 ms) is rejected as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000L * 24L);
				if (filename != null && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, because a cancel can arrive
					// on the main thread while loading.
					if (!cancelled) {
						if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
							if (playlist != null) { // Playlist successfully loaded
								if (playlist != null) {
									Intent intentBroadcast = new Intent();
									intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
									intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									intentBroadcast.putExtra(EXTRA_FILENAME, filename);
									intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
									broadcastManager.sendBroadcast(intentBroadcast);
								}
							} else {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
								// ERROR_LOADING or LOADING.
								intentBroadcast.putExtra(EXTRA_STATUS, status.name());
								intentBroadcast.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(intentBroadcast);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandingPlaylist = null;
				Playlist playlist = null;
				String expPlaylistId;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				// Expansion starts from the playlist last stored by a load, an expand or
				// setCurrentPlaylist; with none, it ends in ERROR_EXPANDING with no filename or id
				// in the broadcast.
				expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					playlist = null;
					expPlaylistId = expandingPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still passes this test, so saving can be requested with no
					// filename, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (!cancelled) {
						if (expandingPlaylist != null) {
							Resources resources = null;
							resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
								if (expander != null) {
									// Each of the four resource ids must be supplied; with the
									// default 0 no resource can be found and getStringArray throws
									// Resources.NotFoundException.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the id, title, description,
									// image, author and category of the playlist it expands.
									expander.description = expandingPlaylist.description;
									expander.imageUrl = expandingPlaylist.imageUrl;
									expander.author = expandingPlaylist.author;
									expander.category = expandingPlaylist.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					}
					// Cancellation is tested before success so a playlist built after a cancel is
					// not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expPlaylistId);
					} else if (playlist != null) { // Playlist successfully expanded
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// reading getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						// Saving runs only after listeners have been told about the expansion, and
						// writes the new playlist under the intent's filename.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent requests are queued
			// and would wait behind the running one; stopSelf then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues every intent, including cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
