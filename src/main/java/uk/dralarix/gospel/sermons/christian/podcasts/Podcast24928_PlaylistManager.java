/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist back to a file, reporting each outcome through
 * local broadcasts. ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent. ACTION_CANCEL is also seen first in onStartCommand on
 * the main thread, so it can flag the running loader or expander straight away. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, and the static
 * readStatus helpers read that stored value. The playlist is kept in a static field, so expand and
 * save act on whatever a load, an expand or a setCurrentPlaylist call stored there last.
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

public class Podcast24928_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names use this prefix, while extras use PACKAGE_EXTRA_PREFIX, which
	 * lacks the class segment; getActionPrefix returns this one.
	 */
	private static final String PACKAGE_ACTION_PREFIX =
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.";
	public static final String PACKAGE_EXTRA_PREFIX =
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
	public static final String ACTION_LOAD     = PACKAGE_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND   = PACKAGE_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE     = PACKAGE_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL   = PACKAGE_ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		PACKAGE_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		PACKAGE_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		PACKAGE_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		PACKAGE_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		PACKAGE_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
		PACKAGE_EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		PACKAGE_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		PACKAGE_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		PACKAGE_EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
	 * app's process get it, and each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		PACKAGE_ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by later load and expand steps; nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a service instance: IntentService stops once its queue is
	 * empty, and the next request runs in a new instance that still sees it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy
	 * to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Podcast24928_PlaylistManager() {
		super("Podcast24928_PlaylistManager");
	}

	// Convenience method for starting playlist loading
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// Passing 0 replaces the DateUtils.DAY_IN_MILLIS default that onHandleIntent applies when
		// the extra is missing.
		Intent loadIntent = new Intent(
				ACTION_LOAD, null, context, Podcast24928_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of zero disables the staleness check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getActionPrefix() {
		return PACKAGE_ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only when the loader neither was cancelled nor failed and its timestamp
	 * is within maxAgeMillis. In every other case it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				boolean result = loader.isCancelled();
				if (!result) {
					result = loader.hasFailed();
					if (!result) {
						long ageMillis = now - loader.timestamp;
						// With maxAgeMillis 86,400,000 and a timestamp two hours old, age is
						// 7,200,000 and the playlist is FRESH. A timestamp in the future gives a
						// negative age and so STALE.
						if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND without a stack trace; it must be caught
				// ahead of IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the last value written by
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one putStatus writes to.
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
					sharedPrefs.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void sendSavedBroadcast(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is taken from the field, so callers set the status first; it tells
	 * receivers which step failed. A null filename or id is left out of the intent.
	 */
	private void sendErrorBroadcast(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes before returning, so a readStatus call made after setStatus sees the new
	 * value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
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
	 * Needs a non-null playlist and a non-empty filename. The playlist is wrapped in a
	 * PlaylistLoader to write it out, and success or an IOException is reported by broadcast along
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist != null)
				&& (playlistFilename != null) && !("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.SAVING);
			// Because loader now holds this save while status is SAVING, onDestroy leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(playlistFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(playlistFilename, null);
				}
			}
		} else {
			// No playlist, or there's no filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		}
	}

	/**
	 * The field is updated first for broadcasts and onDestroy, then persisted for the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, this.status);
	}

	/**
	 * These helpers read the persisted value, so any component with a ContextWrapper can call
	 * them, and they report the last status written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so every send in onHandleIntent, which runs later, has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly, the expander through cancel(); the
	 * SAVING test works because savePlaylist reuses the loader field.
	 */
	@Override
	public void onDestroy() {
		// Abort loading, but don't abort saving
		if ((this.status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Intent broadcastIntent;
		String playlistFilename = null;
		String playlistId = null;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra a one-day limit applies.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((playlistFilename != null) && !("".equals(playlistFilename))) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// This catches a cancel that arrived before or during the load, including one
					// applied to an expander left from an earlier expand.
					boolean abort = cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled());
					if (abort) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Send broadcast
						sendErrorBroadcast(playlistFilename, null);
					} else {
						if (playlist != null) {
							// Send broadcast
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers that call
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								playlistId = playlist.id;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Failed to load - send broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
							// loader failure) tells receivers why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four ids must be supplied: a missing one stays 0, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; with the flag set, savePlaylist then
					// rejects it with ERROR_SAVING.
					saveAfterExpanding =
						!("".equals(playlistFilename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send broadcast
						sendErrorBroadcast(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the original playlist's id
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays are passed in the same order, and author,
								// category, description and image are copied from the source
								// playlist before build.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Checked again after expanding because ACTION_CANCEL may call
					// expander.cancel() on the main thread while expand runs.
					boolean abort = (expander != null) && expander.isCancelled();
					if (abort) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send broadcast
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Send broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							playlistId = expandedPlaylist.id;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inside this same request, so status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING, and receivers get both broadcasts.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send broadcast
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}
}
