/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an action string built from getActionPrefix. Each request moves a PlaylistStatus
 * along through setStatus, which keeps it in a volatile field and also commits it to shared
 * preferences, so the static readStatus and is… helpers can query it from any context. Results go
 * out as local broadcasts carrying the filename, playlist id or status name. Loaded and expanded
 * playlists are kept in the static currentPlaylist, which EXPAND uses as its source and SAVE
 * writes out. CANCEL is caught in onStartCommand on the main thread, where it flags any loader or
 * expander and stops the service.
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

public class Podcast24869_PlaylistManager extends IntentService {

	/**
	 * Both worker fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread, hence volatile; loader is replaced by each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never cleared in this instance, so later LOAD or EXPAND requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, which runs before any intent is delivered, so the broadcast helpers can
	 * use it without a null check.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it, SAVE and EXPAND
	 * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast24869_PlaylistManager() {
		super("Podcast24869_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
	 * so a stored playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Podcast24869_PlaylistManager.class);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Shared base for action and broadcast names and, minus its trailing dot, for the shared
	 * preferences file name.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.";
	}

	/**
	 * Returns null unless the load succeeds and passes the age check. now is taken before loading
	 * and compared with the loader's timestamp: with maxAge one day (86,400,000 ms) and a
	 * timestamp two days old, age is 172,800,000, so the status becomes STALE and null is
	 * returned; a timestamp in the future counts as stale too. A cancelled or failed load sets no
	 * status, so the caller still sees LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before currentPlaylist is set and before the
						// PLAYLIST_LOADED broadcast goes out in onHandleIntent.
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
	 * Reads the status last committed by any instance; with no STATUS entry the result is UNKNOWN.
	 * The stored text must be a PlaylistStatus name, as writeStatusPref writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same file name as writeStatusPref uses: the action prefix with its trailing dot dropped.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status extra is taken from the field, so callers set the status before calling; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the request moves
				// on.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename; otherwise, or on an
	 * IOException, it ends in ERROR_SAVING with an ERROR broadcast. Success sets SAVED and sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves this loader alone while the status is
			// still SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running or pending loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// Intents without this extra get a one-day limit; createLoadIntent always sends 0,
			// which disables it.
			long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, so a CANCEL that arrived
				// meanwhile wins even over a successful load.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent resultBroadcast = new Intent();
							resultBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							resultBroadcast.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
							resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(resultBroadcast);
						}
						return;
					} else {
						// The status extra tells which case gave no playlist: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						Intent resultBroadcast = new Intent();
						resultBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultBroadcast.addCategory("android.intent.category.DEFAULT");
						resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
						resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(resultBroadcast);
						return;
					}
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// Expanding needs a current playlist as its source; without one it ends with
			// ERROR_EXPANDING and an ERROR broadcast that carries only the status.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				String playlistId = sourcePlaylist.id;
				// Each id must name a string-array resource; a missing extra gives 0.
				int filesId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander starts from the source's id and title and copies its
						// description, author, image URL and category, while the tracks come from
						// the four resource arrays.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesId);
							String[] titles = r.getStringArray(titlesId);
							String[] descriptions = r.getStringArray(descriptionsId);
							String[] trackTypes = r.getStringArray(trackTypesId);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.category = sourcePlaylist.category;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled by CANCEL wins over a playlist that was already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced by it.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent resultBroadcast = new Intent();
						resultBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						resultBroadcast.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(resultBroadcast);
					}
					// The save runs in the same request after the EXPANDED broadcast, moving the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
		// a loader or expander while the worker thread is busy with another request. The CANCEL
		// intent is still passed on and later reaches onHandleIntent, where it does nothing.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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
