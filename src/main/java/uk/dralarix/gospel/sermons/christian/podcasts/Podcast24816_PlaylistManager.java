/*
 * Runs as a background intent service that loads, expands, saves and cancels a playlist, handling
 * queued intents one at a time on a worker thread. onHandleIntent dispatches on the action:
 * loading reads a file through a PlaylistLoader and checks its age, expanding builds a new
 * playlist from four string-array resources named in the intent, and saving writes the shared
 * playlist to a file. Each step records a status both in a field and in private shared
 * preferences, so that the static helpers can query it with only a context, and reports its
 * outcome as a local broadcast. The loaded or expanded playlist is kept in a static field shared
 * across intents, while a cancel intent is acted on in onStartCommand as it arrives rather than
 * when its turn comes in the queue.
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

public class Podcast24816_PlaylistManager
		extends
			IntentService {

	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816";
	private static final String EVENT_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts";
	public static final String ACTION_LOAD = ACTION_PREFIX
			+ ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ ".PlaylistManager.action.CANCEL";
	private static final String STATUS_KEY = "STATUS";
	public static final String EXTRA_MAX_AGE = EVENT_PREFIX
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EVENT_PREFIX
			+ ".PlaylistManager.extra.FILENAME";
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here resets it, so once set it stays set for this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single intent and a single service instance within the
	 * process.
	 */
	private static Playlist sharedPlaylist;

	public Podcast24816_PlaylistManager() {
		super("Podcast24816_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist; without this extra,
	 * onHandleIntent would apply a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast24816_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".PlaylistManager.";
	}

	/**
	 * Returns null on cancellation, loader failure, stale data or an I/O exception; cancellation
	 * and failure leave the status as LOADING, while the other cases set their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
			return null;
		Playlist playlist = null;
		try {
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
				return null;
			// The current time is taken before loading. For example, with a one-day maximum of
			// 86,400,000 ms and a file stamped 90,000,000 ms earlier, the age exceeds the maximum
			// and the result is STALE.
			long age = now - this.loader.timestamp;
			// A positive maximum age rejects playlists that are too old or dated in the future
			if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status from the same preferences file that writeStatusPref writes; valueOf throws
	 * IllegalArgumentException if the stored string does not name a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper
				.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager",
						Context.MODE_PRIVATE);
		if ((prefs != null)
				&& (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent
				.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent
				.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null)
			intent
					.putExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			intent
					.putExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager",
				MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call on another thread sees the new value
		// once this returns.
		editor.commit();
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader is
	 * created.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is written through to preferences, because the static query helpers have
	 * no service instance and can only read the stored value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * The static checks below read the stored status, not the field, so a status left unchanged
	 * after the service stops is still reported.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must be set here before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// Marks a running loader as cancelled unless a save is in progress, so a save is not cut
		// short; a pending or running expander is always cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& ((this.loader.isRunning()) || (this.loader.isRunning())))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.expander != null)
				&& ((this.expander.isPending()) || (this.expander.isRunning())))
			this.expander.cancel();
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, (long) (1 * 24 * 60 * 60 * 1000));
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The playlist is broadcast only if none of the three cancel flags is set;
				// otherwise the branch below reports CANCELLED_LOADING.
				if ((!this.cancelled) && ((this.loader == null || !this.loader.isCancelled())) && ((this.expander == null || !this.expander.isCancelled()))) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory("android.intent.category.DEFAULT");
						// The shared playlist is replaced only on success, so a failed or stale
						// load keeps the previous one.
						sharedPlaylist = playlist;
						loadedIntent
								.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
										filename);
						loadedIntent
								.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
						return;
					}
					// The STATUS extra carries what loadPlaylist set, such as STALE or NOT_FOUND.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					notLoadedIntent
							.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS",
									this.status.name());
					notLoadedIntent
							.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
									filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached when the filename extra is missing or empty.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = sharedPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
					0);
			int titlesResId = intent
					.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
							0);
			int descriptionsResId = intent
					.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			int trackTypesResId = intent
					.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			String saveFilename = intent
					.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string check here, and savePlaylist then rejects it
			// as ERROR_SAVING.
			boolean saveAfterExpanding = ((!"".equals(saveFilename)) && (intent
					.getBooleanExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)));
			Playlist expanded = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
			} else if (current != null) {
				Resources resources = getResources();
				String[] files, titles, descriptions, trackTypes;
				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(
							current.id, current.title);
					if (this.expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.author = current.author;
						this.expander.description = current.description;
						this.expander.imageUrl = current.imageUrl;
						expanded = this.expander.expand(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expansion, so a cancel that arrives during expand discards the result
			// instead of publishing it.
			if ((this.expander != null) && (this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent expandedIntent = new Intent();
					expandedIntent
							.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory("android.intent.category.DEFAULT");
					// The shared playlist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist gets the expanded one.
					sharedPlaylist = expanded;
					expandedIntent
							.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
					this.broadcastManager.sendBroadcast(expandedIntent);
					if (saveAfterExpanding)
						savePlaylist(expanded, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the shared playlist, so a save with nothing loaded or expanded ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(sharedPlaylist, saveFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread, so a cancel reaches the loader and expander while they run on the
	 * worker thread; the cancel intent is still queued by super, and onHandleIntent then ignores
	 * it.
	 */
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
