/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, marks it stale if it is older than a maximum age, and on success stores
 * it in the static sharedPlaylist. An expand builds a new playlist around sharedPlaylist from four
 * string-array resources, replaces sharedPlaylist with it and can then save it. Every phase change
 * goes through setStatus, which also writes the status to SharedPreferences, so the static
 * isLoadingOrExpanding-style checks can read it from any Context. A cancel intent is acted on in
 * onStartCommand, on the calling thread, by setting a flag and cancelling the current loader or
 * expander.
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
 * An {@link IntentService} subclass for handling background playlist operations.
 */
public class Podcast24868_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate; every broadcast goes through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	// setup :
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager";
	/**
	 * Per-instance copy of the last status. It is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread; the static readers use the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist sharedPlaylist;								// the playlist currently in use
	private volatile Playlist.PlaylistLoader loader;			// can hold reference to a loader so that it can be cancelled if being destroyed.
	/**
	 * Stored by the expand branch so that a cancel intent or onDestroy can call cancel() on it
	 * while expand() is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent and read by the worker before expanding and after
	 * loading; this class only ever sets it to true.
	 */
	private volatile boolean cancelled;


	// actions for incoming intents :
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


	// outgoing broadcasts :
	private static final String BROADCAST_PLAYLIST_LOADED =			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without a cancellation, for example for a stale
	 * or missing file; its STATUS extra tells which case it was.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =					getActionPrefix() + "broadcast.ERROR";				// sent on errors and cancellations while loading, expanding or saving.


	// extras for incoming intents :
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra. A positive value is the oldest accepted age of the saved data, and 0 or less
	 * accepts any age; when the extra is absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four int extras name the string-array resources read by the expand branch; each must
	 * be a real resource id, because the default 0 names no resource.
	 */
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when FILENAME is the empty string; a null FILENAME still lets the save run, which
	 * then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	// extras for outgoing broadcasts :
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	/**
	 * Carries Playlist.id: the loaded or expanded playlist on success, or the source playlist on
	 * an expand error or cancel.
	 */
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Creates an intent that loads the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent: the class routes it to this service, and the action selects the load
		// branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILISECS, 0L);	// 0 disables the age check
		return intent;
	}

	/**
	 * Called from the static field initializers above, so it cannot depend on any instance state.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.";
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Every outgoing broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must
		// list that category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the ERROR broadcast with the current status name, which tells receivers whether the
	 * job was cancelled or which phase failed; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the enum name under the given key; commit writes synchronously, on the worker thread
	 * for every caller in this class.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the playlist that the expand and save jobs work on; the field is static, so all
	 * instances and callers share it.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		sharedPlaylist = currentPlaylist;
	}

	/**
	 * the playlist currently in use
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Saves through a new PlaylistLoader held in the loader field, and onDestroy leaves it running
	 * because the status is SAVING. A null playlist, a null or empty filename, or an IOException
	 * (including FileNotFoundException) all end in ERROR_SAVING and an ERROR broadcast with the
	 * filename; success sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace(); 	// IO Exception will also swallow java.io.FileNotFoundException
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Single point for status changes, keeping the field and the persisted copy in step; all
	 * callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", status);
	}


	/**
	 * Loads the playlist from the given file.
	 * A positive maxAgeMilisecs rejects saved data older than that as stale.
	 * @return - Playlist if loaded or null if not.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
		// Only the FRESH path returns a playlist. A cancelled or failed loader sets no status
		// here, so the LOADING set by the caller stays in place.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the measured age does not include how long
				// the load itself took.
				long nowMilisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilisecs = nowMilisecs - loader.timestamp;
					// Example: with the default one-day limit (86,400,000 ms) and data saved
					// 90,000,000 ms before nowMilisecs, the age exceeds the limit, so STALE is set
					// and null is returned. A timestamp in the future gives a negative age and is
					// also STALE. With maxAgeMilisecs 0, any age counts as FRESH.
					if (maxAgeMilisecs > 0 && (ageMilisecs < 0 || ageMilisecs > maxAgeMilisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and before sharedPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass of it; a missing file gets
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns status as stored in SharedPreferences.
	 * Package access.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus stored = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only names written by persistStatus are expected under STATUS; valueOf throws
			// IllegalArgumentException for any other string.
			stored = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stored;
	}

	/**
	 * @return true if the stored status is expanding.
	 */
	static boolean isExpanding(ContextWrapper c) {
		// These static checks read the persisted status rather than a service field, so they work
		// from any Context even when no service instance exists.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used to prevent duplicate loads and determine whether it is OK to display the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus stored = readStatus(c);
		return stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING;
	}

	/**
	 * used to prevent duplicate saves
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus stored = readStatus(c);
		return stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING;
	}


	/**
	 * IntentService requires this no-argument constructor; the name is given to its worker thread.
	 */
	public Podcast24868_PlaylistManager() {
		super("Podcast24868_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onStartCommand, so this is in place before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. Cancel is handled here because the
		// worker takes intents one at a time and would reach this one only after the running job
		// had finished.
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
				// Stopping the service leads to onDestroy, which cancels again whatever is still
				// running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// a running save is left to complete
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is running or pending is cancelled; a finished loader is left as
			// it is.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save.
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so callers of isLoadingOrExpanding can skip
				// duplicate loads while this one runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent always passes 0,
				// which turns the age check off.
				final long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
					// Any cancel signal wins even when a playlist was loaded: sharedPlaylist keeps
					// its old value and CANCELLED_LOADING is reported. The expander check also
					// catches a cancel left over from an earlier expand in this instance.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// sharedPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without setting a
						// status.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING blocks both duplicate loads and duplicate saves through the static
				// checks.
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is current; when there is none, the outer else reports
				// ERROR_EXPANDING with no id.
				Playlist source = sharedPlaylist;
				if (source != null) {
					// Kept so that error and cancel broadcasts name the source playlist.
					String playlistId = source.id;
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: FILENAME "" forces false, while FILENAME "list.dat" uses the
					// SAVE_AFTER_EXPANDING extra, which defaults to false.
					final boolean saveAfterExpanding =
								("".equals(filename)
									? false
									: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlistExpanded;
					// A cancel seen before expansion starts reports CANCELLED_EXPANDING without
					// reading any resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlistExpanded = null;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] track_types = null;
							// Stored in the field before expand runs, so a cancel arriving on the
							// main thread can reach it.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								files = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descriptions_res_id);
								track_types = resources.getStringArray(track_types_res_id);
								// Copies the playlist's description, image, author and repeat mode
								// so they carry over to the expanded playlist.
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.repeatMode = source.repeatMode;
								playlistExpanded = expander.expand(files, titles, descriptions, track_types).build();
							} else {
								playlistExpanded = null;
							}
						} else {
							playlistExpanded = null;
						}
					} else {
						playlistExpanded = null;
					}
					// A cancel during the expand wins over a built playlist, so sharedPlaylist
					// stays the source.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, while getSharedPlaylist still returns
						// source.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlistExpanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
