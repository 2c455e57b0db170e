/*
 * Runs playlist load, expand and save jobs, one queued intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every status change is written to
 * private shared preferences, so the static query methods can check progress from any context
 * without binding to the service. A loaded or expanded playlist is kept in a static cache, and
 * expand and save both work on that cache, so a load or setCurrentPlaylist must come first. A
 * cancel intent is handled as it arrives, before any queued work, by flagging and cancelling the
 * active loader and expander.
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

public class Podcast39672_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance. It is set after a successful load or expand and
	 * is read by expand and save.
	 */
	private static Playlist cachedPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once set, the flag stays true for this instance, so any later queued load or expand reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager";
	
	public Podcast39672_PlaylistManager() {
		super("Podcast39672_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted; without this extra onHandleIntent uses 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast39672_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and sets the
	 * matching status. For example, with maxAgeMillis 86400000 and a file stamped 25 hours ago,
	 * ageMillis is 90000000, which is more than the limit, so the result is STALE. A timestamp in
	 * the future gives a negative age and counts as stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long lastModifiedMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = lastModifiedMillis - loader.timestamp;
					if (maxAgeMillis > 0
						&& (ageMillis < 0
							|| ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the caller sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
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
	
	/**
	 * Reads the "STATUS" key that setStatus writes. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The STATUS extra carries the in-memory status, so setStatus must run before this is called.
	 */
	private void broadcastError(
			String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the stored status is already current when the broadcast that
	 * follows goes out.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * the disk. Replacing the loader field with a saving loader lets onDestroy see it, and the
	 * SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A load that is pending or running is cancelled, but a save is left to finish because its
	 * status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can redeliver a null intent when it restarts the service.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME);
			// When the extra is absent the limit is 24 * 3600 * 1000 = 86400000 ms, one day.
			long maxAgeMillis = intent.getLongExtra(
					MAX_AGE_MILLISECS, 24 * 3600 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked first, so a cancelled load is reported as
				// CANCELLED_LOADING even when the result is also null.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// The STATUS extra tells receivers why nothing was loaded, for example STALE
					// or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is updated before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						cachedPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Podcast39672_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				String playlistId = playlist.id;
				// Each of the four extras names a string-array resource that is read below.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then reports
				// ERROR_SAVING.
				boolean then_save = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the id, title, author and category from the cached
						// playlist, and build() returns a new playlist that replaces it.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(
									filesResId);
							String[] titles = resources.getStringArray(
									titlesResId);
							String[] descriptions = resources.getStringArray(
									descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							expander.author = playlist.author;
							expander.category = playlist.category;
							playlist = expander.expand(
									files, titles, descriptions,
									trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// Cancellation takes priority over a null result when choosing which error to
				// report.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// As with loading, AudioService is notified and the cache is replaced before
					// PLAYLIST_EXPANDED is sent.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cachedPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs synchronously on the same worker thread, so the status goes
					// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (then_save) {
						savePlaylist(playlist, filename);
					}
				}
			} else {
				// With no cached playlist there is nothing to expand, so the error carries neither
				// a filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME);
			// The save writes whatever playlist is cached at the time this intent is handled.
			savePlaylist(cachedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intercept ACTION_CANCEL in onStartCommand() so that we can cancel
		// whatever we are working on even if there are pending Intents queued
		// on this IntentService
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is read by onHandleIntent after a load and before an expand.
			cancelled = true;
			if (loader != null) {
				// Unlike onDestroy, this cancels the loader whatever the status is, including a
				// loader that is saving.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
