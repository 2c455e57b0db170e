/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picked by the intent action, and reports each outcome through local broadcasts. Every step goes
 * through setStatus, which keeps the status in a volatile field and also writes it to shared
 * preferences, so other components can poll it with readStatus and the is... helpers. The last
 * loaded or expanded playlist is kept in a static field, and later expand and save requests work
 * on it, so a load or setCurrentPlaylist must come first. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the active loader and expander while the worker
 * thread is still busy.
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

public class Podcast24772_PlaylistManager extends IntentService
{
	/**
	 * An {@link IntentService} subclass for handling playlists in a background thread.
	 * The intent service is given a collection of arguments to perform a task such as
	 * loading, saving or expanding a playlist.
	 */
	
	private volatile PlaylistStatus 		  status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; it is
	 * replaced whenever a loaded or expanded broadcast is sent.
	 */
	private static Playlist 				  currentPlaylist;
	/**
	 * Holds the loader most recently created by a load or a save, so that onStartCommand and
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	/**
	 * Holds the expander from the most recent expand; it is never cleared, so a cancelled expander
	 * also makes a later load in this instance report cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset in this instance, so every later load or expand
	 * handled here ends as cancelled.
	 */
	private volatile boolean             	  cancelled;
	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the staleness check and accept the
	 * saved playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(
			Context context, 
			String filename)
	{
        Intent intent = new Intent(
        		ACTION_LOAD, 
        		null, 
        		context, 
        		Podcast24772_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	public Podcast24772_PlaylistManager() 
	{
		super("Podcast24772_PlaylistManager");
	}
	
	/**
	 * Builds the dotted prefix that action names, broadcast names and the preferences file name
	 * are all built from.
	 */
	public static String getActionPrefix()
	{
		String prefix = "uk.dralarix.gospel.sermons.christian.podcasts."; 
		prefix += "Podcast24772.";
		prefix += "PlaylistManager.";
		return prefix;
	}

	private static final String ACTION = getActionPrefix() + "action.";
	public static final String ACTION_LOAD   = ACTION + "LOAD";
	public static final String ACTION_SAVE   = ACTION + "SAVE";
	public static final String ACTION_EXPAND = ACTION + "EXPAND";
	public static final String ACTION_CANCEL = ACTION + "CANCEL";
	
	private static final String BROADCAST = getActionPrefix() + "broadcast.";
	public static final String PLAYLIST_LOADED   = BROADCAST + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED    = BROADCAST + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ERROR = BROADCAST + "ERROR";

	// Extras are keyed without the "Podcast24772." part of the prefix.
	private static final String EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	/**
	 * The four resource ids name string arrays that expand reads in parallel; each one defaults to
	 * 0 when the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

	/**
	 * Each action sets a starting status and ends with a broadcast for its outcome; a null intent
	 * or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, 1000*60*60*24 = 86,400,000 ms (one day) is used as the
				// limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (null != filename && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// A cancel that arrived during the load wins over the result, so even a loaded
					// playlist is dropped and an error carrying CANCELLED_LOADING is sent.
					if (cancelled
					    || 
						(
						  (null  != loader) 
						    &&
						  (true == loader.isCancelled())
						)
						||  
						(
						  (null  != expander) 
						    &&
						  (true == expander.isCancelled())
						)
					   )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// pl is null after a missing file, a stale file, an IO error or a failed
						// load; the status set by loadPlaylist travels in the not-loaded broadcast
						// to give the reason.
						if (null != pl)
						{
							broadcastPlaylistLoaded(filename, pl);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so the expansion works on this
				// snapshot even if the field changes meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (null != playlistToExpand)
				{
					String playlistId = playlistToExpand.id;
					Playlist newPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
					// other than the empty string.
					boolean savePlaylist = (
							(!"".equals(filename))
							&&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (null != playlistToExpand)
					{
						Resources r = getResources();
						if (null != r)
						{
							// The new expander is stored in the field before expand() runs, so a
							// cancel arriving during the expansion reaches it.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (null != expander)
							{
								String[] files = r.getStringArray(filesResId);
								String[] names = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander exp = expander;
								newPlaylist = 
										exp.expand(files, names, descriptions, trackTypes)
												.build();
							}
						}
					}
					// This check comes before the newPlaylist check, so a cancelled expander
					// reports cancellation even when newPlaylist is non-null.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != newPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the broadcast then makes newPlaylist the
						// current playlist, which a later SAVE action uses.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (savePlaylist)
						{
							savePlaylist(newPlaylist, filename);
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
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static current playlist; a null playlist or a bad filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation request is done by onStartCommand, not here.
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing, and
	 * its timestamp falls within the max age. Otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with status left at LOADING after a cancel or a failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist.PlaylistLoader plLoader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (null != plLoader)
		{
			// The loader is stored in the field before load() runs, so a cancel from
			// onStartCommand can mark it during the load.
			loader = plLoader;
			if (null != loader)
			{
				try
				{
					// now is taken before the load, so time spent loading is not counted in the
					// age.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed())
					{
						// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms
						// before now, loadAge is 90,000,000, which is over the limit, so the
						// result is STALE; a timestamp in the future gives a negative age and is
						// also stale.
						long loadAge = (now - loader.timestamp);
						if (
								(maxAgeMilliSeconds > 0)
								&&
								(
								  (loadAge < 0)
								    ||
								  (loadAge > maxAgeMilliSeconds)
							    )
							)
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							// Only a fresh playlist is returned and passed to AudioService.
							pl = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(pl);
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
		}
		return pl;
	}
	
	/**
	 * The action prefix with its trailing dot removed, so the name ends in "PlaylistManager".
	 */
	public static final String PREFS_PLAYLIST_MANAGER = 
			getActionPrefix().substring(0, getActionPrefix().length()-1); // Remove final dot.
	private static final String SAVED_STATUS = "STATUS";
	
	/**
	 * Reads the playlist manager status last saved in the shared preferences.
	 * @param parentContextWrapper The context whose shared preferences are read.
	 * @return The saved status, or UNKNOWN if none has been saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper parentContextWrapper)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				parentContextWrapper.getSharedPreferences(
						PREFS_PLAYLIST_MANAGER, 
						Context.MODE_PRIVATE);
		if ((null != prefs)
			&&
			(prefs.contains(SAVED_STATUS)))
		{
			// The stored string comes from status.name() in saveStatus, which valueOf maps back to
			// the constant.
			currentStatus = 
					PlaylistStatus.valueOf(
							prefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist pl)
	{
		if (null != pl)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sending the loaded broadcast also makes pl the current playlist for later expand and
			// save requests.
			currentPlaylist = pl;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so a receiver can tell stale, not found and error apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist pl)
	{
		if (null != pl)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always included; the filename and playlist id are added only when
		// the caller knows them.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so readStatus sees the new value once
	 * this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = 
				this.getSharedPreferences(
						PREFS_PLAYLIST_MANAGER, 
						Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	// Keeps the status in memory and persists it for readStatus().
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(SAVED_STATUS, newStatus);
	}
	
	/**
	 * Sets the playlist that later expand and save requests work on, without loading anything.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * Wraps pl in a new loader and stores it in the field so a cancel can reach it. A successful
	 * save ends in SAVED and a saved broadcast; a null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if ((null != pl)
			&&
			(null != filename)
			&&	
			(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader pll = new Playlist.PlaylistLoader(pl);
			loader = pll;
			if (null != loader)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the shared error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override 
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager is obtained before any intent is handled, because every outcome
		// ends in a broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is left alone so the save is not marked
		// cancelled; a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if ((null != loader)
				&&
				(loader.isPending() || loader.isRunning()))
			{
				loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander)
			&&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker thread is still busy. The cancel intent is still passed to super, so it is queued and
	 * later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((null != intent)
			&&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != loader)
			{
				loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These helpers read the persisted status, so callers need only a context and no reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper parentContextWrapper)
	{
		return readStatus(parentContextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper parentContextWrapper)
	{
		PlaylistStatus status = readStatus(parentContextWrapper);
		return 
				(status == PlaylistStatus.LOADING)
				||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper parentContextWrapper)
	{
		PlaylistStatus status = readStatus(parentContextWrapper);
		return
				(status == PlaylistStatus.SAVING)
				||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

}
