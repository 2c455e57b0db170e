/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, keeping a status both in
 * a volatile field and in private SharedPreferences so other components can query it through
 * readStatus and its helpers. Requests arrive as intents whose actions share getActionPrefix();
 * onHandleIntent dispatches LOAD, EXPAND and SAVE one at a time, while onStartCommand handles
 * CANCEL on the main thread by flagging the running loader or expander. Results go out as local
 * broadcasts carrying a filename, a playlist id or a status name. The loaded or expanded playlist
 * is held in a static field, and AudioService is told of each fresh load and each expansion.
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

/**
 * An {@link IntentService IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Podcast39686_PlaylistManager extends IntentService {

	/**
	 * Preference key under which setStatus stores the enum name of the latest status.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	/**
	 * Set only by a CANCEL in onStartCommand; nothing in this class clears it, so later LOAD or
	 * EXPAND requests in the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and every save, so a cancel reaches whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives a single service instance; it is read and written without
	 * locking.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Podcast39686_PlaylistManager() {
		super("Podcast39686_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast39686_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast39686_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The status helpers read the persisted value, so they report the last status written even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctxw) {
		return readStatus(ctxw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus stat = readStatus(ctxw);
		return stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus stat = readStatus(ctxw);
		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The preferences name is the action prefix without its trailing dot. valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxw) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxw.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(KEY_STATUS)) {
				stat = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, 			
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return stat;
	}

	/**
	 * commit writes synchronously, so the status is stored before the worker moves on.
	 */
	private void saveStatus(String keyStatus, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(keyStatus, status.name());
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; a loader that is still loading and any expander are
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once, before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading finishes, through the service flag or
					// either worker's own state.
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status name tells receivers why nothing was loaded, for example
						// NOT_FOUND, STALE or ERROR_LOADING.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers can fetch the playlist
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID, 
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newCurrent = null;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
				}
				// Each resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four.
				final int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				} else {
					if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(current.id, 
									current.title);
							if (expander != null) {
								String[] fileRoots = res
										.getStringArray(filesResId);
								String[] trackTitles = res
										.getStringArray(titlesResId);
								String[] trackDescriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes
										= res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander exp = 
									expander;
								exp.description = current.description;
								exp.path = current.folder;
								
								newCurrent = exp
										.expand(fileRoots, trackTitles, 
												trackDescriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// A cancel during expansion wins over any result, even a built playlist.
				if (expander != null && expander.isCancelled()) {
					//cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newCurrent != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the expansion before the static playlist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(newCurrent);
						if (newCurrent != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newCurrent;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									newCurrent.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the broadcast, so the status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newCurrent, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh. The clock is read before loading, and age is now
	 * minus the file's timestamp: with a one-day limit of 86,400,000 ms and a file two hours old,
	 * age is 7,200,000 and the load is FRESH. A timestamp in the future gives a negative age and
	 * STALE, unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, 
			final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0L || age >= 0L
							&& age <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader for writing. A null playlist, a null or empty filename,
	 * or an IOException each end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field and the stored preference together, so readStatus matches the
	 * running service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can stop work that an earlier
	 * intent started; the CANCEL intent still reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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

	/**
	 * The filename and playlist id extras are added only when not null; the status always comes
	 * from the current field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast and action names are built from getActionPrefix; the extra keys below are fixed
	 * literal strings.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";
	static final String EXTRA_FILENAME = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	
	static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";

	/**
	 * Ends with a dot, which readStatus and saveStatus strip to form the preferences name.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.";
	}
}
