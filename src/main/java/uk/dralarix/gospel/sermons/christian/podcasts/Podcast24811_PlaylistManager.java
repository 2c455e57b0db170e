/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a volatile
 * field and also written to private SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers without holding the service. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand needs that playlist to be present already; it rebuilds it from four string-array
 * resources and can then save it. A cancel is caught in onStartCommand on the calling thread
 * rather than waiting in the queue.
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

public class Podcast24811_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched in onHandleIntent; CANCEL is also intercepted earlier in onStartCommand
	 * so it can act while other work is still running.
	 */
	private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

	/**
	 * Resource ids for the four arrays passed to the expander; a missing extra reads as 0 and is
	 * still handed to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager";

	/**
	 * Set in onCreate; every broadcast helper and onHandleIntent branch sends through it.
	 */
	private LocalBroadcastManager broadcaster;	
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander currently in use, kept so that cancel and onDestroy can reach them
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance; a successful load or expand replaces it
	 * before broadcasting, and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, but not of the EXTRA_ keys, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.";
	}
	
	// A max age of 0 disables the staleness check when loading
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24811_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The explicit 0 matters because onHandleIntent falls back to one day when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name tells receivers which failure happened; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}	

	/**
	 * commit writes synchronously, so a readStatus from elsewhere right after this call already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}	
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored value stays as last written
	 * even after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as soon as the intent arrives. A cancel sets the flag, marks the
	 * loader cancelled by its state field and calls cancel on the expander, then stops the
	 * service; super still queues the intent.
	 */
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

	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy, while pending or running loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Podcast24811_PlaylistManager() {
		super("Podcast24811_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads fresh. With maxAgeMillis 86,400,000 (one day) and a file
	 * stamped two days earlier, the age is 172,800,000, so the status becomes STALE and nothing is
	 * returned; a timestamp in the future gives a negative age and is also stale. A maxAgeMillis
	 * of 0 skips the check. If the loader is cancelled or fails without throwing, the status is
	 * left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from when the load started.
				long loadedAtMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = loadedAtMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING, as does an IOException; only success returns early with SAVED and a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Cancellation is judged from three sources: the service flag, the loader's own
				// state and the expander's state.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								bcast.putExtra(EXTRA_FILENAME, filename);
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bcast);
							}
						}
						else {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader failed without an exception.
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					return;
				}
				// Reached when the filename extra is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by an earlier load or expand; when there is none it
				// ends in ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false; the later
					// save then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// build() produces a new playlist; the original in currentPlaylist
								// is left in place until expansion succeeds.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during expand is detected only after it returns, and the id
					// captured earlier goes into the error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(bcast);
						}
						// The save runs after the expanded broadcast and reports its own SAVED or
						// ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null here, which savePlaylist turns into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Already acted on in onStartCommand; the queued copy does nothing.
				return;
			}
		}
	}

}
