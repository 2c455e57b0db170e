package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists.
 * An IntentService, so that a long operation can be kept away from the main UI thread.
 * Loading and expanding can be cancelled; saving is not cancelled when the service is destroyed.
 */
public class Podcast24845_PlaylistManager extends IntentService
{
	/** Used for broadcasting local Intents with the results. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** Prefix for the actions and broadcasts of this class. */
	public final static String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.";
	/** Prefix for the extras of this class. */
	private final static String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
	/** Name of the SharedPreferences that hold the status. */
	private final static String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager";
	/**
	 * Actions handled by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand instead,
	 * because queued intents run one at a time.
	 */
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID. It is sent only after currentPlaylist has been
	 * set.
	 */
	public final static String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Broadcast when the playlist has been expanded. */
	public final static String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Save the expanded playlist if true. */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries EXTRA_STATUS with the reason, such as STALE, NOT_FOUND or ERROR_LOADING, and
	 * EXTRA_FILENAME.
	 */
	public final static String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Key under which setStatus stores the status name, so the static query methods can read it
	 * without this instance.
	 */
	private final static String STATUS_KEY = "STATUS";
	public static String getActionPrefix()
	{
		return PREFIX;
	}

	/**
	 * Static so the playlist outlives this service instance. ACTION_EXPAND and ACTION_SAVE both
	 * work on it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. The same holds for loader and expander.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * onDestroy reads this field from the main thread, so setStatus must keep it in step with the
	 * stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent that loads the playlist from the given file, whatever its age.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24845_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast24845_PlaylistManager()
	{
		super(Podcast24845_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Loads the playlist from the given file.
	 * Returns null if it was not loaded.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return playlist;

		PlaylistStatus newStatus = null;

		try
		{
			// The time is taken before loading, so time spent reading does not count towards the
			// file's age.
			long timeNow = System.currentTimeMillis();

			loader.load(this, filename);

			// Nothing to return if the loader was cancelled or failed.
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			//
			// A saved file that is older than maxAgeMillis, or dated in the future, is stale.
			//
			long savedFileAge = timeNow - loader.timestamp;
			// Example: with maxAgeMillis 86400000 (one day), a file saved 90000000 ms ago is STALE
			// and no playlist is returned.
			if (maxAgeMillis > 0 && (savedFileAge < 0 || savedFileAge > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// A missing file gets NOT_FOUND, which is kept apart from ERROR_LOADING for a file
			// that exists but could not be read.
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch(IOException e)
		{
			// The file could not be read.
			e.printStackTrace();

			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(newStatus);
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void savePreference (String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call straight after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Save the specified playlist to the specified file.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an ERROR
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
	
			// Kept in the field so that onDestroy and a cancel can reach it while it saves.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader == null)
				return;
		
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is also written to SharedPreferences for getStatus and the is...
	 * queries.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		savePreference(STATUS_KEY, status);
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The current playlist is the one most recently loaded or expanded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If this IntentService is stopped before it has finished
		// then cancel the loader or expander (if they were started).
		// A save is left to complete.
		//
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Perform an action in a thread (IntentService) other than the main UI thread.
	 * <p>
	 * Only one action can be performed at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

        		// Cancellation is checked after loading, so a playlist loaded after a cancel
        		// arrived is discarded and CANCELLED_LOADING is reported.
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
								
				// Report a cancellation instead of the result.
				//
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						final String playlistId = playlist.id;
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else
				{
					Intent resultIntent = new Intent();
					resultIntent.setAction(PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a loaded or earlier expanded playlist. Without one it fails with
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// All four array ids are needed. An id of 0 makes getStringArray throw
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expanded playlist takes its item factory, downloader and URLs
							// from the source playlist.
							Playlist.PlaylistExpander newExpander = expander;
							expandedPlaylist = newExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// If the expander was cancelled then set the status and broadcast the error.
				//
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, before currentPlaylist is replaced by
					// it.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}

					if (saveAfterExpanding)
					{
						// Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers hear of
						// the expansion before PLAYLIST_SAVED or ERROR.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Passes a cancellation on to the loader and expander, then stops this service.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may still be busy.
			// Acting here reaches the running loader or expander instead of waiting in the queue
			// behind them.
			if (ACTION_CANCEL.equals(action))
			{
				// Set the flag so that pending work reports a cancellation.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stops this service after the cancellation.
				stopSelf();
			}
		}
		// The superclass still queues the intent, CANCEL included; onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
