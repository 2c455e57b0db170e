/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * file and checks its age, EXPAND builds a full playlist from four string-array resources on top
 * of the current one, and SAVE writes the current playlist to a file. The loaded or expanded
 * result is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call has to come first. Each step records its PlaylistStatus both in a field
 * and in SharedPreferences, where the static query methods read it, and ends with a local
 * broadcast. A CANCEL intent is caught in onStartCommand on the main thread and flags whatever
 * loader or expander is running.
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

public class Podcast24784_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the worker thread and read on the main thread in onStartCommand and onDestroy, hence
	 * volatile; loader is replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this it stays true for the life of this service instance, so LOAD and
	 * EXPAND intents handled afterwards take their cancelled branches.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which an IntentService stops once its
	 * queue is empty; other classes reach it through setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast24784_PlaylistManager() {
		super("Podcast24784_PlaylistManager");
	}
	
	/**
	 * The action and broadcast strings used below begin with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.CANCEL".equals(action)) {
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
		// While a save is in progress its loader is left to finish, but the expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING // Don't interrupt saving
				&& loader != null && (loader.isRunning() || loader.isPending())) {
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
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// A missing max-age extra means one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent
						.getLongExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over any result: a playlist that loaded before the flag
					// was seen is not stored in currentPlaylist or announced as loaded here.
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loadPlaylist returned null; the STATUS extra lets listeners
						// tell cases such as STALE, NOT_FOUND and ERROR_LOADING apart.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; its id is
				// kept so error broadcasts can name it.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				boolean saveAfterExpanding = false;
				// All four ids default to 0 when missing, and Resources.getStringArray throws
				// NotFoundException for an id that does not exist, so callers must pass every one.
				final int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// A null filename still reads the flag, and savePlaylist then rejects it with
				// ERROR_SAVING; only an empty filename skips saving altogether.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// The expander's own flag, which onStartCommand or onDestroy can set while
				// expand() runs, is checked once the run is over.
				boolean expanderCancelled = false;
				if (expander != null && expander.isCancelled()) {
					expanderCancelled = true;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null && expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Announce the expanded playlist to local listeners
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs on this same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!expanderCancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a null
				// or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and is young enough, otherwise null with the
	 * reason left in status; a loader that is cancelled or fails without throwing leaves status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Age is measured from just before the load starts, against the loader's
				// timestamp.
				final long now = System.currentTimeMillis();				
				loader.load(Podcast24784_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { 
					final long age = now - loader.timestamp;
					// Example: with the default one-day limit of 86,400,000 ms and a timestamp
					// 3,600,000 ms before now, age is 3,600,000 and the playlist is FRESH; a
					// two-day-old timestamp, or one later than now giving a negative age, is
					// STALE; a limit of 0 or less accepts any age.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {					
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
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Writes through a new loader wrapping the playlist, which replaces the loader field;
	 * onDestroy then sees status SAVING and leaves that loader alone.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right afterwards sees the new
	 * value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; stored values are enum names written by
	 * setStatus, which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * These read the stored status, not the field, so any component can call them without a
	 * service instance; the answer is the last value written, even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The STATUS extra carries whatever status was set just before the call; filename and playlist
	 * id are added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved file whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.LOAD", null, context,
				Podcast24784_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
