/*
 * Runs playlist work on one background worker thread: each start intent selects load, expand, save
 * or cancel, and each outcome is announced through local broadcasts that carry the filename, the
 * playlist id or the status name. Every status change is written both to a field and to private
 * shared preferences, so static helpers such as readStatus can report progress from any context
 * without binding to the service. The most recently loaded or expanded playlist is kept in a
 * static field; expand and save read it, so a load or setCurrentPlaylist must come first. Cancel
 * takes effect in onStartCommand on the calling thread, flagging the active loader and expander
 * while another intent may still be running.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24829_PlaylistManager extends IntentService
{
	private static final String PACKAGE = Podcast24829_PlaylistManager.class.getPackage().getName();
	/**
	 * Shared by every instance and by static callers; it is replaced on each successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist loadedPlaylist;

	public Podcast24829_PlaylistManager() 
	{
		super("Podcast24829_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and checked after loading and before expanding, so work that is
	 * already queued reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; it is used only when a load intent lacks the max-age
	 * extra.
	 */
	private static final long defaultMaxAgeMillis = 24 * 60 * 60 * 1000;
	private static final String ACTION_PREFIX = PACKAGE + ".Podcast24829.PlaylistManager"; 
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The preferences file name equals the action prefix, and the status is stored under the
	 * single key STATUS_PREF.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX;
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Creates an intent to start this service to load the specified playlist, 
	 * ignoring how long ago it was last loaded.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this class, so the action string only selects the branch taken
		// in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24829_PlaylistManager.class);
		intent.putExtra(Podcast24829_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so a stored playlist of any age counts as
		// fresh.
		intent.putExtra(Podcast24829_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	/**
	 * Returns the playlist only when the load succeeded and the data is fresh enough; on staleness
	 * or an exception it returns null after recording STALE, NOT_FOUND or ERROR_LOADING, and a
	 * cancelled or failed load returns null with the status left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// A new loader per call replaces the field, so a cancel from onStartCommand reaches
		// whichever load is current.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
				{
					playlist = null;
				}
				else
				{
					// Example: loader.timestamp 1,000 and now 90,000,000 give an age of
					// 89,999,000, which exceeds the 86,400,000 default, so the playlist is STALE;
					// a negative age also counts as stale unless maxAgeMillis is 0 or less.
					long ageMillis = timestamp - loader.timestamp;

					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context even while the service is not
	 * running; it returns UNKNOWN when the key is absent, and valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

		if (pref != null && pref.contains(STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}	

	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(Podcast24829_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Podcast24829_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);		
	}

	/**
	 * The status extra comes from the status field, so callers set the status first; filename and
	 * playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction(Podcast24829_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Podcast24829_PlaylistManager.EXTRA_STATUS, status.name());			
		if (filename != null) errorIntent.putExtra(Podcast24829_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(Podcast24829_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void saveStatusPref(String name, PlaylistStatus status) 
	{
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus that follows at once sees the new
				// value.
				editor.commit();
			}
		}  		
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status moves from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING with an error
	 * broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}					
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader that wraps the playlist also becomes the field that onDestroy and
			// onStartCommand inspect.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}					
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(STATUS_PREF, this.status);
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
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
		// While the status is SAVING the loader is left as it is; otherwise a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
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
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so even a playlist that did load
					// is dropped and CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers can
							// call getCurrentPlaylist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds what loadPlaylist recorded, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						errorIntent.putExtra(EXTRA_STATUS, status.name());			
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, not on a file; with none set it
				// ends in ERROR_EXPANDING with no playlist id.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Resource ids default to 0 when the extra is absent, and getStringArray below
					// throws Resources.NotFoundException for an id of 0.
					int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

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
							// A new expander per intent is kept in the field so that a cancel can
							// reach it; author, image and description are copied from the source
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null)
							{
								String[] fileArray = res.getStringArray(fileArrayId); 
								String[] titleArray = res.getStringArray(titleArrayId);
								String[] descriptionArray = res.getStringArray(descriptionArrayId);
								String[] trackTypeArray = res.getStringArray(typeArrayId);

								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}

					// A cancellation during expansion takes precedence over any result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
						{
							// The save runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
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
				// Saves the static current playlist; when none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No-op.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work in progress on the worker thread instead of waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still passed to super for queuing; its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
