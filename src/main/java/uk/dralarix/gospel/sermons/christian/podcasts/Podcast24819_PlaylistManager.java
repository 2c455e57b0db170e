/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Every status
 * change goes through setStatus, which also commits the status to shared preferences under
 * "STATUS". That lets the static readStatus, isExpanding, isLoadingOrExpanding and
 * isSavingOrExpanding queries work without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so a load or
 * setCurrentPlaylist must come first. Cancel requests skip the queue in onStartCommand and flag
 * the loader, the expander and the cancelled field.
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

/*******************************************************************************************

	A service for loading, expanding and saving a playlist
	
*******************************************************************************************/
public class Podcast24819_PlaylistManager extends IntentService
{
	/**
	 * Also serves as the shared preferences file name, through PREF_PLAYLIST.
	 */
	private static final String PACKAGE_NAME   = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager";
	private static final String ACTION_PREFIX  = PACKAGE_NAME + ".";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
	private static final String PREF_PLAYLIST = PACKAGE_NAME;
	
	/**
	 * Extra keys are built from this prefix, not from PACKAGE_NAME, so senders must use the EXTRA_
	 * constants rather than deriving keys from the action prefix.
	 */
	public static final String EXTRA_PACKAGE_NAME   = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra";
	
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand on the main thread, so it takes effect while an earlier request
	 * is still running on the worker thread; onHandleIntent does nothing with it.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Sent for every failure and cancellation; EXTRA_STATUS tells receivers which, e.g.
	 * ERROR_LOADING or CANCELLED_EXPANDING.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME      = EXTRA_PACKAGE_NAME + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID  = EXTRA_PACKAGE_NAME + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PACKAGE_NAME + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PACKAGE_NAME + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PACKAGE_NAME + ".SAVE_AFTER_EXPANDING";
	/**
	 * Zero or less means no age limit; leaving it out of a load request gives 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PACKAGE_NAME + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID   = EXTRA_PACKAGE_NAME + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS        = EXTRA_PACKAGE_NAME + ".STATUS";

    /**
     * Static, so it outlives each service instance; set by successful loads and expansions and by
     * setCurrentPlaylist, and read by EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. cancelled is never reset, so once set it
	 * holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader           playlistLoader;
	private volatile Playlist.PlaylistExpander         playlistExpander;
	
	/*******************************************************************************************
	
		Constructor
		
	*******************************************************************************************/
	public Podcast24819_PlaylistManager()
	{
		// The name labels the worker thread that IntentService creates.
		super(Podcast24819_PlaylistManager.class.getSimpleName());
	}
	
	/*******************************************************************************************
	
		Create an intent to load a playlist
		
	*******************************************************************************************/
	static Intent createLoadIntent(Context context, String playlistFile)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24819_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// is accepted; without this extra the load would default to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/*******************************************************************************************
	
		Get this class's action prefix
		
	*******************************************************************************************/
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/*******************************************************************************************
	
		Load a playlist
		
	*******************************************************************************************/
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Kept in the field so that onStartCommand and onDestroy can cancel it while the load
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				
				// Attempt to load the playlist from a file
				playlistLoader.load(this, filename);
				// If the loader was cancelled or failed, the playlist stays null and the status is
				// left as it was, so the caller reports whatever status was last set.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Discard playlist if it is too old
					long ageMillisecs = now - playlistLoader.timestamp;
					// A non-positive limit accepts any age. Otherwise the age must be between 0
					// and the limit. With a 24-hour limit (86,400,000 ms), a file written 2 hours
					// ago (age 7,200,000) is FRESH. A file 25 hours old, or one with a future
					// timestamp (negative age), is STALE and null is returned.
					if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						playlist = playlistLoader.getPlaylist(this);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e)
			{
				// A file has not yet been created
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	/*******************************************************************************************
	
		Load playlist status saved from earlier in the lifecycle
		
	*******************************************************************************************/
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Reads the same preference file and key that setStatus writes; before any status has been
    	// saved the result is UNKNOWN.
    	SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLIST, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return(status);
    }
	
	/*******************************************************************************************
	
		Send an intent to indicate that a playlist has been saved
		
	*******************************************************************************************/
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Every broadcast here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must include
		// that category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*******************************************************************************************
	
		Send an intent to indicate that an error has occurred
		
	*******************************************************************************************/
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell the kind of failure; filename and
		// playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*******************************************************************************************
	
		Save playlist status for use later in the lifecycle
		
	*******************************************************************************************/
    private void saveStatusPref(String stripePrefKey, PlaylistStatus status)
    {
    	// Save to a list of name, value pairs
    	SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST, MODE_PRIVATE);
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
        		editor.putString(stripePrefKey, status.name());
        		// commit writes synchronously, so readStatus already sees the new status before
        		// the request's next step runs.
        		editor.commit();
    		}
    	}
    }
    
    /*******************************************************************************************
	
		Set the current playlist
		
    *******************************************************************************************/
    static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/*******************************************************************************************
	
		Save a playlist
		
	*******************************************************************************************/
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean savedOk = false;
		
		// A null playlist (nothing loaded yet), a null or empty filename, or an IOException all
		// end in ERROR_SAVING and an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			try
			{
				// Attempt to save the playlist to a file
				setStatus(PlaylistStatus.SAVING);
				// Wrapping the playlist in a loader reuses the loader's save code. Storing it in
				// playlistLoader lets a cancel request reach it, while onDestroy leaves it alone
				// during SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if(playlistLoader == null)
					return;
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				savedOk = true;
				// The saved broadcast is sent only after SAVED has been recorded.
				broadcastSaved(filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if(!savedOk)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*******************************************************************************************
	
		Set the current playlist status
		
	*******************************************************************************************/
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Every status change is persisted, which keeps the static query methods in step with this
		// instance.
		saveStatusPref("STATUS", newStatus);
	}
	
	/*******************************************************************************************
	
		Get the current playlist
		
	*******************************************************************************************/
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	/*******************************************************************************************
	
		Return true if the playlist is being expanded
		
	*******************************************************************************************/
	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*******************************************************************************************
	
		Return true if the playlist is being loaded or expanded
		
	*******************************************************************************************/
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/*******************************************************************************************
	
		Return true if the playlist is being saved or expanded
		
	*******************************************************************************************/
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*******************************************************************************************
	
		Called once when the service is created. Must call super method
		
	*******************************************************************************************/
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtained here rather than in the constructor, because the service has no usable Context
		// until onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/*******************************************************************************************
	
		Called once when the service is destroyed. Must call super method
		
	*******************************************************************************************/
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a save that is running when the service is
		// destroyed can carry on to completion; a load is stopped by setting its state directly.
		if(status != PlaylistStatus.SAVING)
		{
			// Request the loader to cancel any ongoing operation
			if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Request the expander to cancel any ongoing operation
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/*******************************************************************************************
	
		Handle requests to start the service
		
	*******************************************************************************************/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time in arrival order; a null intent is
		// ignored.
		if(intent != null)
		{
			final String action = intent.getAction();
			
			/********************************************
				Load request
			********************************************/
			if(ACTION_LOAD.equals(action))
			{
				// Set first, so isLoadingOrExpanding reports true for the whole request, including
				// the empty-filename failure below.
				setStatus(PlaylistStatus.LOADING);
				
				// Get remaining parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long sixHours = 60 * 60 * 6 * 1000;
				// sixHours is 60*60*6*1000 = 21,600,000 ms, so a missing extra gives a 24-hour
				// limit (86,400,000 ms); createLoadIntent always passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, sixHours * 4);
				
				// Attempt to load the playlist from a file
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist has already handed a fresh playlist to AudioService before the
				// cancellation check below runs.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// If the user requested the operation to be cancelled then
				// report the cancellation
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// The check also covers an expander left from an earlier EXPAND request on
					// this instance and the lasting cancelled flag, so a cancel received during
					// loading overrides any result.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Did the playlist load successfully?
				if(playlist != null)
				{
					// Yes - notify the activity that the playlist has been loaded
					if(playlist != null)
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a stale or failed load
						// keeps the previous playlist for later EXPAND and SAVE requests.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					// The playlist did not load successfully
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or
					// still LOADING if the loader failed without throwing.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			/********************************************
				Expand request
			********************************************/
			else if(ACTION_EXPAND.equals(action))
			{
				// EXPAND works on currentPlaylist; when none is set, the request ends as
				// ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get current playlist
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				String filename = null;
				boolean save = false;
				if(playlist != null)
				{
					// Get the playlist id
					playlistId = playlist.id;
					
					// Get remaining parameters
					int filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each of the four ids must name a string array resource. A missing extra
					// leaves 0, and getStringArray throws Resources.NotFoundException for an id
					// that does not exist.
					int titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag plus a non-empty filename. A null filename with the
					// flag set still attempts the save, and savePlaylist then reports
					// ERROR_SAVING.
					save      = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Resources resources = null;
					
					// If the user requested the playlist to be cancelled then don't
					// expand the playlist
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
						// Nulling the playlist skips the expansion and the later save.
						playlist = null;
					}
					else
					{
						// Expand the playlist
						if(playlist != null)
							resources = getResources();
						if(resources != null)
						{
							// The expander starts from the current playlist's id and title and
							// copies its description, image URL and author. build() then yields a
							// new playlist from the four resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null)
							{
								// Get playlist description arrays
								String[] filenames    = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					
					// If the expansion was cancelled then report the cancellation
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						// On cancellation, currentPlaylist is left unchanged and nothing is saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
						return;
					}
				}
				
				// Did the playlist expand OK?
				if(playlist != null)
				{
					// Yes - notify the activity that the playlist has been expanded
					setStatus(PlaylistStatus.EXPANDED);
					
					// Hand the playlist to the audio service
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null)
					{
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// a receiver that calls getCurrentPlaylist sees it.
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					
					// Save the playlist
					if(save)
						savePlaylist(playlist, filename);
				}
				else
				{
					// The playlist did not expand successfully
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			/********************************************
				Save request
			********************************************/
			else if(ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever currentPlaylist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Get remaining parameters
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save the playlist
				savePlaylist(playlist, filename);
			}
			/********************************************
				Cancel request
			********************************************/
			else if(ACTION_CANCEL.equals(action))
			{
				// This is handled below in onStartCommand
			}
		}
	}
	
	/*******************************************************************************************
	
		Sent to service each time a service call is made
		
	*******************************************************************************************/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// Handle cancel request
			if(ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread before the intent is queued, so a request already
				// on the worker thread sees the flag. The loader is stopped by setting its state,
				// the expander through cancel().
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to IntentService, which queues it for onHandleIntent,
		// where it has no effect.
		return(super.onStartCommand(intent, flags, startId));
	}
}
