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

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader.LoaderState;

/**
 * An IntentService subclass for managing the playlist.
 * 
 * <p>
 * It can be used to perform the following asynchronous tasks:
 * <ul>
 * <li>
 * Loading a playlist from a file.<br>
 * See {@link #createLoadIntent(Context, String) createLoadIntent}.</li>
 * <li>
 * Expanding the current <em>preset</em> playlist into a <em>real</em>
 * playlist, optionally saving it to a file afterwards.</li>
 * <li>
 * Saving the current playlist to a file.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Each of the above tasks is requested by sending an intent to an instance
 * (already running or to be created) of this IntentService.<br>
 * An ongoing task is cancelled by sending an intent with the cancel action.
 * </p>
 * 
 * <p>
 * In addition, the manager's status is always written to and read from
 * the SharedPreferences named after the manager.
 * </p>
 */
public class Podcast24839_PlaylistManager extends IntentService {

	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	/**
	 * Broadcast action: A playlist has been loaded from file.
	 * <p>
	 * The broadcast intent carries the filename and the playlist id.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action: A playlist has been expanded.
	 * <p>
	 * The broadcast intent carries the playlist id.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: A playlist has been saved.
	 * <p>
	 * The broadcast intent carries the filename.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action: A playlist could not be loaded from file.
	 * <p>
	 * The broadcast intent carries the status and the filename.
	 * </p>
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: A playlist could not be loaded, expanded or saved, or
	 * loading or expanding was cancelled.
	 * <p>
	 * The broadcast intent carries the status and, if known, the filename and
	 * the playlist id.
	 * </p>
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * This is a compile-time constant, so it is set before any static initializer runs. The
	 * broadcast actions above call getActionPrefix() earlier in the file and still get it.
	 * Computing it at runtime would make those actions start with "null".
	 */
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.";

	private static final String ACTION_PREFIX_ = getActionPrefix();

	private static final String ACTION_CANCEL = ACTION_PREFIX_ + "action.CANCEL";

	private static final String ACTION_EXPAND = ACTION_PREFIX_ + "action.EXPAND";

	private static final String ACTION_LOAD = ACTION_PREFIX_ + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX_ + "action.SAVE";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Drops the trailing dot of the action prefix, e.g. "...Podcast24839.PlaylistManager." becomes
	 * "...Podcast24839.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX_.substring(0, ACTION_PREFIX_.length() - 1);

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by all instances and threads. It is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Called to create a playlist load task and to then send this task to an
	 * instance of this IntentService class.
	 * 
	 * @param context
	 *            the context in which the playlist is to be loaded.
	 * @param filename
	 *            The name of the file from which the playlist is to be loaded.
	 * 
	 * @return an intent that can be sent to an instance of this IntentService
	 *         class to deliver a request to load a playlist from file. Sending
	 *         such an intent to an instance of this IntentService class causes
	 *         the service to loads the playlist asynchronously.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24839_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so this load accepts a playlist of any
		// age. An intent without this extra gets a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}
	
    /**
     * Returns null when the file is missing, unreadable or too old, or when the loader was
     * cancelled or failed. The reason is left in status; after a cancel or failure it stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // Stored in the field before opening so that a cancel from onStartCommand or onDestroy
        // reaches this loader.
        playlistLoader = new PlaylistLoader();
        PlaylistLoader loader = playlistLoader;
        PlaylistStatus status;
        if (loader != null) {
            try {
                // Taken before opening, so time spent in open does not count toward the age.
                long centralNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = centralNow - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // A stale file is not read, and the caller then broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE. A timestamp in the future also
                        // counts as stale.
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    newPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so this catch must stay first to report
                // NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return newPlaylist;
    }
    
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A missing key reads as UNKNOWN. A stored name that is not a PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, "UNKNOWN"));
		}
		return status;
	}

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	private volatile PlaylistExpander playlistExpander;

	private volatile PlaylistLoader playlistLoader;

	/**
	 * Mirrored into the preferences by setStatus. The static status queries read the preferences,
	 * not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sends whatever status is current, so callers must call setStatus first.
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
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the worker thread, so readStatus elsewhere sees the new
	 * value once setStatus returns.
	 */
	private void saveStatus(String prefName, PlaylistStatus prefVal) {
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, prefVal.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the stored status is EXPANDING, otherwise, returns false.
	 * 
	 * @param contextWrapper
	 *            the ContextWrapper to use to obtain shared preferences from
	 *            which to read the status.
	 * 
	 * @return true if the stored status is EXPANDING, otherwise, false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	public Podcast24839_PlaylistManager() {
		super("Podcast24839_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the writer created by savePlaylist, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Obtain a filename (for the file in which the playlist is
				// stored) and load the playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the intent carries no max-age extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over a loaded playlist. The playlist is discarded and
				// currentPlaylist is kept.
				if (cancelled || ((playlistLoader != null) ? playlistLoader.isCancelled() : false)
				        || ((playlistExpander != null) ? playlistExpander.isCancelled() : false)) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent updateIntent = new Intent();
						updateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						updateIntent.putExtra(EXTRA_FILENAME, filename);
						updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(updateIntent);
					}
				} else {
					Intent updateIntent = new Intent();
					updateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist: NOT_FOUND, STALE, ERROR_LOADING, or
					// LOADING if the loader failed without throwing.
					updateIntent.putExtra(EXTRA_STATUS, status.name());
					updateIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(updateIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Obtain the current playlist, its id, and the resource ids of
				// the filenames, titles, descriptions and track types, which
				// will be used to populate the playlist tracks.
				final Playlist expandablePlaylist = currentPlaylist;
				final String startTime;
				if (expandablePlaylist != null) {
					startTime = expandablePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra gives 0, which is no valid resource id, so getStringArray below
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here. A null filename still requests it,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(
				        EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				// Expand the current playlist using the resource ids obtained
				// above.
				Resources resources;
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandablePlaylist.id);
				} else if (expandablePlaylist != null && (resources = getResources()) != null) {
					// Kept in the field before building so that onStartCommand or onDestroy can
					// cancel it.
					playlistExpander = new PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    // The expanded playlist keeps the preset's times, description and track
	                    // type.
						playlistExpander.description = expandablePlaylist.description;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, startTime);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent updateIntent = new Intent();
						updateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the current playlist is replaced before the broadcast.
						currentPlaylist = playlist;
						updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(updateIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, startTime);
					return;
				}
				// If requested, save the playlist to a file.
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast. savePlaylist leaves the stored status at
					// SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before saving so that a destroy during the save leaves the writer running.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to a file.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is busy on the worker thread. The cancel intent is still queued and handled
	 * there as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel the playlist loader and/or expander if either was
				// actively running.
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even with requests still queued.
				// onDestroy then cancels the expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or filename before anything is written, and broadcasts
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so that any later cancel targets this writer rather than an earlier
		// loader.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first because broadcasts read it, then persisted for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
}
