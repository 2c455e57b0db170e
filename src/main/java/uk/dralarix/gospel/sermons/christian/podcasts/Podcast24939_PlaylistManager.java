/*
 * Runs playlist requests one at a time on an IntentService worker thread: it loads a playlist from
 * a file, expands the current playlist from string-array resources, and saves it back to a file.
 * Each step records a PlaylistStatus in both the status field and private shared preferences, so
 * other components can poll it through readStatus and the is... helpers. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The loaded playlist
 * lives in a static field, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. CANCEL
 * is handled on the main thread by flagging the loader and expander that the worker is using.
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

public class Podcast24939_PlaylistManager extends IntentService
{
	/**
	 * In-memory copy of the last status, read when the status name is put into broadcast extras;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by CANCEL on the main thread and never reset in the shown code, so any later LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field rather than a local so onStartCommand and onDestroy, on another thread, can
	 * cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Podcast24939_PlaylistManager()
	{
		super("Podcast24939_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD request for the given file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent i = new Intent
		(
			ACTION_LOAD,
			null,
			context,
			Podcast24939_PlaylistManager.class
		);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist; an intent without this extra gets a one-day
		// limit in onHandleIntent instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Actions and broadcast names all start with this prefix, so receivers can build the names
	 * they filter on.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * @param maxAgeMillisecs
	 *   The maximum age in milliseconds, 0 = unlimited.
	 *
	 * @return
	 *   The loaded playlist.  null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored before loading starts so a CANCEL arriving mid-load can mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file is not counted toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed loader returns null here and leaves the status at LOADING;
				// onHandleIntent then reports the outcome.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a timestamp 1,000 ms before now with a limit of 86,400,000 ms is
					// FRESH. A timestamp in the future gives a negative age, which counts as STALE
					// unless the limit is 0 or less.
					final long age = now - loader.timestamp;

					if
					(
						maxAgeMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeMillisecs)
					)
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts the
						// result.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// A stale playlist is discarded, so the caller broadcasts NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// A missing file gets its own status and is not logged.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * @param context
	 *   The protected context used for saved shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when the preferences are unavailable or no status has been saved
		// yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(STATUS))
			{
				// The stored string must be a PlaylistStatus constant name, as saveStatus writes
				// it; Enum.valueOf throws on any other string.
				status = PlaylistStatus.valueOf
				(
					sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())
				);
			}
		}

		return status;
	}

	/**
	 * These helpers read the persisted status rather than a live instance, so any component
	 * holding a ContextWrapper can call them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the field, so setStatus must run before this call. A null
	 * filename or playlist id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		// Uses the same private preferences file that readStatus reads.
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can be read through readStatus as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Updates the field and the persisted copy together, so broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set here before onHandleIntent
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left alone, so destroying the service does not
		// flag the loader doing the save.
		if
		(
			status != PlaylistStatus.SAVING &&
			loader != null
		)
		{
			// The loader is cancelled by setting its state field directly.
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if
		(
			expander != null &&
			(
				expander.isRunning() ||
				expander.isPending()
			)
		)
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so an empty name goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day count as stale.
				final long maxAgeMillisecs =
					intent.getLongExtra
					(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS
					);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the load result, even if the playlist loaded. An
					// expander cancelled during an earlier EXPAND in this instance also makes this
					// branch report CANCELLED_LOADING.
					if
					(
						cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING if the loader failed without throwing.
						if (playlist == null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
						else
						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it through
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// Do nothing here.  Cancelling is done in onStartCommand().
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				// Expansion builds on the playlist already held in the static field; without one
				// the request fails at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loaded = getCurrentPlaylist();

				if (loaded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist p = loaded;
				final String playlistId = p.id;

				// All four extras must name string-array resources; the default of 0 names no
				// resource, and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savePath = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding;

				// Only an empty string forces false. A missing filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING for the null name.
				if (!"".equals(savePath))
				{
					saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					saveAfterExpanding = false;
				}

				// A CANCEL that arrived before expansion began skips the expansion entirely.
				if (cancelled)
				{
					p = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				if (p != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						// Kept in the field so CANCEL or onDestroy can stop a long expansion.
						expander = new Playlist.PlaylistExpander(p.id, p.title);

						if (expander != null)
						{
							final String[] strFiles = res.getStringArray(filesResId);
							final String[] strTitles = res.getStringArray(titlesResId);
							final String[] strDescriptions = res.getStringArray(descriptionsResId);
							final String[] strTrackTypes = res.getStringArray(trackTypesResId);

							// These fields are not constructor arguments, so they are copied
							// across by hand before expanding.
							expander.description = p.description;
							expander.author = p.author;
							expander.imageUrl = p.imageUrl;

							// expand consumes the four parallel arrays, and build returns a new
							// playlist that replaces p.
							p = expander
								.expand(strFiles, strTitles, strDescriptions, strTrackTypes)
								.build();
						}
						else
						{
							p = null;
						}
					}
					else
					{
						p = null;
					}
				}
				else
				{
					p = null;
				}

				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				if (p != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before any save.
					AudioService.onPlaylistExpanded(p);

					if (p != null)
					{
						final Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}

					// The save runs in the same request; its SAVING and then SAVED (or
					// ERROR_SAVING) statuses replace EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(p, savePath);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the current work at
	 * once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The CANCEL intent is still passed to super below and queued, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist value)
	{
		loadedPlaylist = value;
	}

	/**
	 * Saves a playlist to a file.
	 *
	 * @param p
	 *   The playlist to be saved.
	 *
	 * @param filename
	 *   The filename where it will be saved.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist, or a null or empty filename, fails without touching the loader.
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later CANCEL targets this saving loader.
			loader = new Playlist.PlaylistLoader(p);

			if (loader != null)
			{
				try
				{
					// Only IOException is caught here; other exceptions propagate out of
					// onHandleIntent.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private static final String PREFIX =
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.";

	// Shared preferences file holding the last status.
	private static final String PREFS_NAME =
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager";

	// Extras use a prefix without the podcast number.
	private static final String EXTRA_PREFIX =
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String BROADCAST_ACTION_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key for the status inside the PREFS_NAME preferences file.
	 */
	private static final String STATUS = "STATUS";
}
