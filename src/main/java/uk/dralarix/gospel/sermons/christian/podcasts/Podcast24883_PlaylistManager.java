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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand on the main thread, so it can reach a request that is
 * already running. Status is persisted so the static is* queries work from any context, and
 * results go out as local broadcasts.
 */
public class Podcast24883_PlaylistManager extends IntentService {
	
	// Bundle extra for full file name for playlist
	private static final String EXTRA_FILENAME =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	// Bundle extra for playlist's unique id
	private static final String EXTRA_PLAYLIST_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	// Bundle extra for current status name
	private static final String EXTRA_STATUS =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	
	// Constants for IntentService playlist loading/saving/expanding
	// Action to load a playlist
	private static final String ACTION_LOAD =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.action.LOAD";
	// Max age of playlist, beyond which it will be considered stale; stored in Bundle as long milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Action to save a playlist
	private static final String ACTION_SAVE =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.action.SAVE";
	// Action to expand a playlist
	private static final String ACTION_EXPAND =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.action.EXPAND";
	// Extras for expanding playlist
	private static final String EXTRA_FILES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Action to cancel a load or expand
	private static final String ACTION_CANCEL =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.action.CANCEL";

	// Broadcast actions
	// Broadcast action to indicate playlist has been loaded and current playlist set to it.
	// Playlist unique id is stored in intent as EXTRA_PLAYLIST_ID
	private static final String BROADCAST_PLAYLIST_LOADED =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast action to indicate playlist could not be loaded now
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast action to indicate playlist has been saved
	private static final String BROADCAST_PLAYLIST_SAVED =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast action to indicate error has occurred during load/save/expand
	private static final String BROADCAST_PLAYLIST_ERROR =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.ERROR";
	// Broadcast action to indicate playlist has been expanded and current playlist set to it.
	// Expanded playlist's unique id is stored in intent as EXTRA_PLAYLIST_ID
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// SharedPreferences file and key for stored status
	private static final String PREFS_NAME =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager";
	/**
	 * Status is stored as the enum constant's name and read back with valueOf, so renaming a
	 * PlaylistStatus constant breaks stored values.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";
	
	// IntentService-type attributes
	// Current status of any load/saving/expanding
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set to true to cancel whatever is happening!
	private volatile boolean cancelled;
	// Loader and expander
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in a field so a CANCEL or onDestroy can reach the expander while it runs.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// Current playlist loaded or null
	private static Playlist currentPlaylist;
	
	// Broadcaster
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Create a new PlaylistManager to handle load/save/expand requests.
	 */
	public Podcast24883_PlaylistManager() {
		// Name used for the IntentService worker thread.
		super("Podcast24883_PlaylistManager");	// Tag for IntentService
	}

	/**
	 * Convenience method to create intent for loading a playlist, ignoring age.
	 * 
	 * @param context	Context to use for intent.
	 * @param filename	Full path and filename of file to load playlist from.
	 * 
	 * @return			Intent suitable for sending to PlaylistManager.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Podcast24883_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist ignore the playlist's age. When the extra is absent,
		// onHandleIntent falls back to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}
	
	/**
	 * Get prefix for any action Strings this manager responds to.
	 * 
	 * @return	Prefix to initial actions.
	 */
	public static String getActionPrefix() {
		// Matches the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys or PREFS_NAME, which
		// lack the "Podcast24883." segment.
		return("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.");
	}
	
	/**
	 * Try to load playlist from specified file.
	 * 
	 * @param filename	Filename to load playlist from.
	 * @param maxAgeMsecs	Maximum age of playlist in milliseconds, after which it will be
	 * 						considered stale and not loaded / <=0 if age of playlist should be ignored.
	 * 
	 * @return				Playlist loaded or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		
		Long now;
		Long age = null;
		
		Playlist playlist = null;
		
		// Load the playlist!
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Don't return playlist if loader was cancelled or failed
				if(!loader.isCancelled() && !loader.hasFailed()) {
										
					// Check if loaded playlist too old
					age = now - loader.timestamp;
					// For example, with maxAgeMsecs 86400000 and a timestamp 3600000 ms before
					// now, age is 3600000 and the playlist is fresh. A negative age (timestamp
					// after now) counts as stale unless maxAgeMsecs is 0 or less.
					if(maxAgeMsecs <= 0 || (age >= 0 && age <= maxAgeMsecs)) {
					
						playlist = loader.getPlaylist(this);
						
						// A loader that reports cancelled or failed without throwing reaches
						// neither branch, so status stays as the caller left it.
						updateStatus(PlaylistStatus.FRESH);
						// Store the playlist for audio service to play
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		// Null for stale, missing, unreadable, cancelled or failed loads.
		return(playlist);
	}
	
	/**
	 * Get last status stored in SharedPreferences managed by this service.
	 * 
	 * @param context	Context to use.
	 * 
	 * @return	Last stored status or UNKNOWN if none exists;
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Without the contains check a missing key also yields UNKNOWN. The check just skips the
        // parse.
        if(settings != null && settings.contains(STATUS_PREF_KEY)) {
        	// The stored string must be a PlaylistStatus constant name, or valueOf throws
        	// IllegalArgumentException.
        	status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, 
        			PlaylistStatus.UNKNOWN.name()));
        }
		return(status);
	}
	
	/**
	 * Save status to SharedPreferences.
	 * 
	 * @param key		Key to use.
	 * @param status	Status to store.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = 
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
			    editor.putString(key, status.name());
		        // commit writes synchronously, so the new status is readable through
		        // getStoredStatus before any broadcast that follows.
		        editor.commit();
			}
        }
	}
	
	/**
	 * Set current playlist.
	 * 
	 * @param playlist	Playlist to set to or null for none.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static and held only in memory: it is shared within the process and is not persisted
		// like the status.
		currentPlaylist = playlist;
	}
	
	/**
	 * Update status both in member variable and in persistent storage.
	 * 
	 * @param status	Status to set.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts. The stored copy feeds the static is*
		// queries.
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}
	
	/**
	 * Get current playlist or null if none set.
	 * 
	 * @return	Playlist set or null.
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/**
	 * Return whether manager is now expanding a playlist.
	 * 
	 * @param context	Context to use.
	 * 
	 * @return	true if manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the last persisted status, which outlives the service instance that wrote it.
		return(getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return whether service is loading (includes expanding) a playlist.
	 * 
	 * @param context	Context to use.
	 * 
	 * @return	true if service is loading (includes expanding) a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return whether manager is now saving or expanding a playlist.
	 * 
	 * @param context	Context to use.
	 * 
	 * @return	true if manager is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = getStoredStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Initialise service's broadcaster for use in onHandleIntent handler.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Only runs the cancellation when a loader is loading or parsing, or an expander is expanding
     * or pending. A loader used for saving is left alone because status is SAVING then.
     */
    @Override
    public void onDestroy() {
    	
    	// Check if still loading or expanding (if saving, a corrupted file may result if stopped, so 
    	// always complete). Only load and expand can be stopped.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
        
        super.onDestroy();
    }
	
	/**
	 * Process any Intent sent to service.
	 * 
	 * @param intent	Intent sent to service.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
				
		if(intent != null) {
			action = intent.getAction();
			
			// Action to load a playlist
			if(ACTION_LOAD.equals(action)) {
				Playlist playlist;
				// Written before the work starts so isLoadingOrExpanding reports it to other
				// components during the load.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default 86400000 ms is 24 * 60 * 60 * 1000, one day.
				long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// Sanity check filename
				if(filename != null && !("".equals(filename)) ) {		
					// Cancellation is checked after the load because onStartCommand can set the
					// flags on the main thread while loadPlaylist runs.
					playlist = loadPlaylist(filename, maxAgeMsecs);
					// If cancelled, or loader or expander was cancelled
					if(cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							
							// Loaded, set current playlist and broadcast success!
							if(playlist != null) {								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The current playlist is set before broadcasting so receivers
						        // calling getCurrentPlaylist see the new playlist.
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
						        		playlist.id);
						        broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING,
					        // or LOADING when the loader failed without throwing.
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcaster.sendBroadcast(broadcastIntent);							
						}
					}
				}
				// Bad filename
				else {
					// Reached for a null or empty filename.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Action to expand a playlist
			else if(ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// Taken once so a concurrent setCurrentPlaylist cannot change the parent partway
				// through the expansion.
				Playlist parentPlaylist = currentPlaylist;
				if(parentPlaylist != null) {
					
					// Retrieve parameters from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saving = (!("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if(cancelled) {
						// If cancelled, do nothing!
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						playlist = null;
					}
					else {
						// Grab references needed for converting arrays to playlists
						Resources resources = (parentPlaylist != null) ? getResources() : null;
						if(resources != null) {
							// Create expander 
							expander = new Playlist.PlaylistExpander(
									parentPlaylist.id, parentPlaylist.title);
							if(expander != null) {
								String[] dirPaths = resources.getStringArray(filesResId);
								String[] dirTitles = resources.getStringArray(titlesResId);
								String[] dirDescriptions = resources.getStringArray(descriptionsResId);
								String[] dirTrackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the parent's description, image,
								// author and category.
								expander.description = parentPlaylist.description;
								expander.imageUrl = parentPlaylist.imageUrl;
								expander.author = parentPlaylist.author;
								expander.category = parentPlaylist.category;
								playlist = expander.expand(dirPaths, dirTitles, dirDescriptions, 
										dirTrackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// If expander was cancelled
					if((expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
					}
					else {
						if(playlist != null) {
							
							// Expanded, save new status and broadcast success!
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The expanded playlist replaces the parent as current before
						        // receivers are told.
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcaster.sendBroadcast(broadcastIntent);
							}
							// Save the expanded playlist if requested
					        if(saving) {
					        	// The save outcome is reported by its own SAVED or ERROR
					        	// broadcast, after the EXPANDED one.
					        	savePlaylist(playlist, filename);
					        }	
						}
					    else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, parentPlaylist.id);
					    }
					}
					
				}
				// Trying to expand with no active playlist
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					// The error carries neither a filename nor a playlist id.
					broadcastError(null, null);
				}
			}
			// Action to save a playlist
			else if(ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty or null filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			// Action to cancel
			else if(ACTION_CANCEL.equals(action)) {
				// Do nothing - handled by onStartCommand()
			}
		}
	}

	
	/**
	 * Save playlist.
	 * 
	 * @param playlist	Playlist to save.
	 * @param filename	Filename to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && (filename != null && !("".equals(filename))) ) {
			updateStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, so onDestroy can see it. The SAVING status keeps
			// onDestroy from cancelling it partway through a write.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				// Saved, save new status and broadcast success!
				updateStatus(PlaylistStatus.SAVED);							
				broadcastPlaylistSaved(filename);
				// Returns early so the failure status and broadcast below are skipped.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Save failed, save new status and broadcast failure!
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * Called each time service is started. If the request is a cancel request, the cancelled flag
	 * is set, any load or expand in progress is told to stop and the service is stopped.
	 * 
	 * @param intent	Request received.
	 * @param flags 	Additional data about the request.
	 * @param startId	Unique integer representing this specific request to start. 
	 * 
	 * @return	Result of IntentService handling the request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
        if(intent != null) {
    		action = intent.getAction();

        	// If cancelling load or expand
        	if(ACTION_CANCEL.equals(action)) {
            	// Stays true for the rest of this service instance, so later LOAD and EXPAND
            	// requests on it report cancellation.
            	cancelled = true;
            	// Mark any loader as cancelled
            	if(loader != null) 
						loader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	// Tell any expander to stop
            	if(expander != null) 
						expander.cancel();
            	// Terminate any load / expand
            	stopSelf();
        	}
        }
		// The CANCEL intent is still queued to onHandleIntent, which ignores it.
		return(super.onStartCommand(intent, flags, startId));
	}
	
	/**
	 * Broadcast playlist saved event to any listening.
	 * 
	 * @param filename	Filename playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * Broadcast error to any listening.
	 * 
	 * @param filename		Filename or null if none.
	 * @param playlistId	Unique id for playlist or null if none.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the in-memory status, so callers call updateStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
	}
}
