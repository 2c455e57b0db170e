/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a field and also writes it to SharedPreferences, so the static readStatus and is*
 * helpers can check progress from other components. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then read, so one of those must have set it first.
 * A CANCEL intent is handled in onStartCommand on the main thread: it sets the shared cancelled
 * flag and cancels the loader or expander that the worker thread is using.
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

public class Podcast39539_PlaylistManager extends IntentService {
	/**
	 * Also used as the worker thread name through super(TAG).
	 */
	private static final String TAG = "Podcast39539_PlaylistManager";
	/**
	 * Preferences file that holds the persisted "STATUS" value.
	 */
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager";
	// Extras use a prefix without the podcast id
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	/**
	 * Static, so it outlives any single service instance; it is written only through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set by CANCEL it stays true for this instance; LOAD checks it after loading, and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast report
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast39539_PlaylistManager() {
		super(TAG);
	}

	/**
	 * A max age of 0 turns off the freshness test in loadPlaylist, because that test requires
	 * maxAgeMillisecs > 0. An intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Podcast39539_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when a load is fresh enough, and in that case also sets FRESH and
	 * notifies AudioService. Stale, missing and unreadable files return null after setting STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled or failed load returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus;

		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the age is measured from when the load started.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// Decide whether the playlist is fresh enough to use
			final long ageMillisecs = now - loader.timestamp;
			if ((maxAgeMillisecs > 0)
					&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
				newStatus = PlaylistStatus.STALE;
				setStatus(newStatus);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			newStatus = PlaylistStatus.FRESH;
			setStatus(newStatus);

			// AudioService hears about the playlist before onHandleIntent stores it and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e1) {
			newStatus = PlaylistStatus.NOT_FOUND;
			setStatus(newStatus);
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pm = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pm != null) {
			if (pm.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// LocalBroadcastManager delivers only to receivers in this app's process.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus with the reason before
		// calling this.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences pm = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor e = pm.edit();
			if (e != null) {
				e.putString(statusKey, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				e.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an
	 * ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		PlaylistStatus newStatus;

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);
			broadcastError(filename, null);
			return;
		}

		newStatus = PlaylistStatus.SAVING;
		setStatus(newStatus);

		// Replaces this.loader, so a later CANCEL targets the saving loader. onDestroy skips it
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			newStatus = PlaylistStatus.SAVED;
			setStatus(newStatus);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The is* helpers read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast is sent; IntentService calls onCreate before it
		// delivers intents to onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any work in progress
		if ((status != PlaylistStatus.SAVING) && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call stopSelf().
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		PlaylistStatus newStatus;

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				newStatus = PlaylistStatus.LOADING;
				setStatus(newStatus);

				final String filename = intent.getStringExtra(EXTRA_PREFIX
						+ "FILENAME");
				// Defaults to one day when the extra is missing; createLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX
						+ "MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename,
						maxAgeMillisecs);
				// A cancellation takes priority over the load result and is reported as
				// CANCELLED_LOADING through the ERROR broadcast.
				if (cancelled || (loader != null) && (loader.isCancelled())
						|| (expander != null) && (expander.isCancelled())) {
					newStatus = PlaylistStatus.CANCELLED_LOADING;
					setStatus(newStatus);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason that loadPlaylist recorded, such as STALE or NOT_FOUND.
					// After a failed load it is still LOADING.
					broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before broadcasting, so receivers that call
					// getCurrentPlaylist get it.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist
							.id);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				newStatus = PlaylistStatus.EXPANDING;
				setStatus(newStatus);

				final Playlist currentPlaylist = getCurrentPlaylist();

				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String saveFilename = null;
				boolean saveAfterExpanding = false;
				Playlist newPlaylist = null;

				// Without a current playlist the branch falls through to ERROR_EXPANDING with
				// neither a filename nor an id.
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// All four array resource ids must be supplied, because 0 is not a valid
					// resource id for getStringArray.
					filesResId = intent.getIntExtra(EXTRA_PREFIX
							+ "FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(EXTRA_PREFIX
							+ "TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(EXTRA_PREFIX
							+ "DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(EXTRA_PREFIX
							+ "TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra(EXTRA_PREFIX
							+ "FILENAME");
					// Saving needs the boolean extra to be true and the filename to be non-empty.
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(saveFilename))
							&& (intent.getBooleanExtra(EXTRA_PREFIX
									+ "SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, currentPlaylist.id);
					} else {
						final Resources resources = getResources();
						if ((currentPlaylist != null) && (resources != null)) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the volatile field once, so a concurrent write cannot
								// change which expander runs expand.
								final Playlist.PlaylistExpander playlistExpander = expander;
								newPlaylist = playlistExpander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expansion overrides any result that was built.
					if ((expander != null) && (expander.isCancelled())) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						newStatus = PlaylistStatus.EXPANDED;
						setStatus(newStatus);

						// AudioService is notified before currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast
									.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast; savePlaylist then moves the status
						// through SAVING and sends its own SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
						return;
					} else {
						newStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);
					}
					return;
				}
				newStatus = PlaylistStatus.ERROR_EXPANDING;
				setStatus(newStatus);
				broadcastError(null, null);
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no current
				// playlist or filename.
				newStatus = PlaylistStatus.SAVING;
				setStatus(newStatus);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do: cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread when each intent arrives, so a CANCEL takes effect while an
		// earlier request is still running on the worker thread. The CANCEL intent is still passed
		// to super, which queues it, and onHandleIntent does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				// Cancel any work in progress
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy. A later start creates a new
				// instance whose cancelled flag is false.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
