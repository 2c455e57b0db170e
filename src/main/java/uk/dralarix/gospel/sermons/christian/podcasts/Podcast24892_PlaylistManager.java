/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying EXTRA_FILE, EXTRA_PLAYLIST_ID or
 * EXTRA_STATUS. Every status change is stored both in a field and in private shared preferences,
 * so other components can query progress through readStatus and its helpers. A successful load or
 * expand stores the result in the static currentPlaylist, which later expand and save requests
 * take as their input, so one of those (or setCurrentPlaylist) must come first. Cancel requests
 * bypass the queue in onStartCommand and set volatile flags that the worker checks after each
 * step.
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

// Reminder: an intent service is a worker thread, so use wisely!
public class Podcast24892_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names include the Podcast24892 segment, while extra keys use EXTRA_BASE
	 * without it, so receivers must match these constants exactly.
	 */
	private static final String ACTION_BASE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892" + ".PlaylistManager.";
	private static final String EXTRA_BASE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_BASE + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * One day, 86,400,000 ms; used only when a load intent carries no EXTRA_MAX_AGE.
	 */
	private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L; // ms
	public static final String EXTRA_FILE = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String PREFERENCES = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892" + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static so the playlist survives this service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel request and never cleared, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Max age 0 turns off the age check in loadPlaylist, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24892_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public Podcast24892_PlaylistManager() {
		super("Podcast24892_PlaylistManager");
	}
	
	public static String getActionBase() {
		return ACTION_BASE;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null, without throwing, when the file is stale, missing, unreadable, or the loader
	 * was cancelled or failed. In the last case no status is set here, so the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time is taken before load, so load time counts toward the age; e.g.
					// maxAge 86,400,000 and a timestamp 90,000,000 ms earlier is STALE, and a
					// future timestamp gives a negative age, also STALE.
					long age = now - loader.timestamp; // ms
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				}
			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}			
		}
		return playlist;
	}
	
	/**
	 * Reads the value last written by setStatus, so it works without a running service; UNKNOWN
	 * when nothing is stored, and Enum.valueOf throws IllegalArgumentException on a stored name
	 * that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusText = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean active = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			active = true;
		}
		return active;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean active = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			active = true;
		}
		return active;
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILE, fileName);
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	/**
	 * Sends the status field, so callers set the failing status before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) { // only if we have a playlist file
			responseIntent.putExtra(EXTRA_FILE, fileName);
		}
		if (playlistId != null) { // only if we have a playlist ID
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and receivers calling readStatus see it.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING; the return
	 * after a successful save keeps execution from reaching that error path.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILE);
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILE, fileName);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
							return;
						}
						// Not loaded: EXTRA_STATUS then holds STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without an exception.
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILE, fileName);
						broadcastManager.sendBroadcast(responseIntent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Reached only when EXTRA_FILE is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy so a concurrent setCurrentPlaylist cannot change the source during
				// expansion.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					boolean saveAfterExpanding = false;
					// All four resource IDs must be supplied; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILE);
					// A null file name still enables saving here, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = source.description;
								playlistExpander.author = source.author;
								playlistExpander.category = source.category;
								playlistExpander.imageUrl = source.imageUrl;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during expand wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(responseIntent);
						// Saving runs only after the EXPANDED broadcast, so receivers see that
						// before the SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// No playlist has been loaded or set, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Status is set again inside savePlaylist when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE));
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancelling must be handled here, as queued intents run one after another
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while the worker may still be busy, so the loader and
			// expander are cancelled directly, and stopSelf ends the service. The cancel intent is
			// still queued by super, but onHandleIntent has no branch for it.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
