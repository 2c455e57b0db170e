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
 * Runs each intent on a single worker thread, one at a time, while onStartCommand runs on the main
 * thread; the volatile fields carry cancellation and status between the two. Status is kept both
 * in memory and in shared preferences, so static readers see it without a service instance.
 */
public class Podcast24789_PlaylistManager extends IntentService {

	/**
	 * Current playlist.
	 */  
    private static Playlist currentPlaylist;
      
    /**
     * Names the worker thread of the {@code IntentService}.
     */
    public Podcast24789_PlaylistManager() {
		super("Podcast24789_PlaylistManager");
	}

	/**
     * Creates an Intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Podcast24789_PlaylistManager.class);

		// A max age of zero means the loaded playlist is never treated as 
		// stale.
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    	return loadIntent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
	
    /**
     * Prefix of the actions and broadcasts of this service.
     */
    public static final String ACTION_PREFIX = 
    		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.";
    
    /**
     * Loads a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * Expands the current playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Saves the current playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Cancels loading or expanding.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * The current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * If true, loading has been cancelled or stopped.
     */
    private volatile boolean cancelled;
    
    /**
     * Object responsible for loading or saving the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Object responsible for expanding the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sent when the playlist is done loading.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when the playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent when the playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Sent when the playlist is not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Sent on an error during loading, expanding, or saving.
     */
    public static final String BROADCAST_ERROR = 
    	ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Prefix of the extras of this service.
     */
    private static final String EXTRA_PREFIX = 
    	"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
    
    /**
     * The status of the service, usually after an error.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * The name of the playlist file after loading or saving.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    /**
     * The maximum age of the playlist in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * The id of the playlist after loading or expanding.
     */
    public static final String EXTRA_PLAYLIST_ID = 
    	EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * The resource id of the string array of filenames to be merged into the 
     * playlist.
     */
    public static final String EXTRA_FILES_RES_ID = 
    	EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /**
     * The resource id of the string array of titles corresponding to the 
     * filenames merged into the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = 
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    /**
     * The resource id of the string array of descriptions corresponding to the 
     * filenames merged into the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    /**
     * The resource id of the string array of types of track corresponding to 
     * the filenames merged into the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Indicates whether to save the playlist after expanding.  If true, saves 
     * the playlist after expanding it.  Unspecified defaults to false.  
     * Optional.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * {@code LocalBroadcastManager} used to send broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Indicates whether the {@code Podcast24789_PlaylistManager} service is 
     * currently expanding a playlist.
     * @param context {@code ContextWrapper} used to read or write shared 
     * preferences.
     * @return true if the {@code Podcast24789_PlaylistManager} service is 
     * currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
    	
    	// Initially assume we aren't expanding.
    	boolean expanding = false;
    	
    	// Read the saved status from shared preferences.
    	PlaylistStatus status = readStatus(context);
    	
    	// See if we're expanding a playlist.
    	if(status == PlaylistStatus.EXPANDING)
    		expanding = true;
    	
    	// The stored value outlives the service, so if the process ends between setStatus calls,
    	// an in-progress value such as EXPANDING stays stored.
    	return expanding;
    }
 
    /**
     * Indicates whether the {@code Podcast24789_PlaylistManager} service is 
     * currently loading or expanding a playlist.
     * @param context {@code ContextWrapper} used to read or write shared 
     * preferences.
     * @return true if the {@code Podcast24789_PlaylistManager} service is 
     * currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	
    	// Initially assume we aren't loading or expanding.
    	boolean loadingOrExpanding = false;
    	
    	// Read the saved status from shared preferences.
    	PlaylistStatus status = readStatus(context);
    	
    	// See if we're loading and/or expanding a playlist.
    	if(status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING)
    		loadingOrExpanding = true;
    	
    	return loadingOrExpanding;
    }

    /**
     * Indicates whether the {@code Podcast24789_PlaylistManager} service is 
     * currently either saving or expanding a playlist.
     * @param context {@code ContextWrapper} used to read or write shared 
     * preferences.
     * @return true if the {@code Podcast24789_PlaylistManager} service is 
     * currently either saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	
    	// Initially assume we aren't saving or expanding.
    	boolean loadingOrExpanding = false;
    	
    	// Read the saved status from shared preferences.
    	PlaylistStatus status = readStatus(context);
    	
    	// See if we're saving and/or expanding a playlist.
    	if(status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING)
    		loadingOrExpanding = true;
    	
    	return loadingOrExpanding;
    }

    /**
     * Reads the status of the {@code Podcast24789_PlaylistManager} service 
     * saved in shared preferences.
     * @param context {@code ContextWrapper} used to read or write shared 
     * preferences.
     * @return the saved status, or {@code UNKNOWN} if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	// Initially assume the status is unknown.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// Read the saved status from shared preferences.
    	SharedPreferences prefs = context.getSharedPreferences(
    			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
    			Context.MODE_PRIVATE);
    	// A stored name that matches no PlaylistStatus constant makes valueOf throw
    	// IllegalArgumentException. The preferences file name is ACTION_PREFIX without its
    	// trailing dot, and it must match the one saveStatusPref writes.
    	if(prefs != null)
    		if(prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
    					PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
    
    /**
     * Broadcasts that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that there was an error expanding, saving or loading the 
     * playlist.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The broadcast carries the status as it stands, so callers set the error status before
    	// calling this.
    	intent.putExtra(
    			EXTRA_STATUS,
    			status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Call whenever the status changes to persist the value.
     * @param key status to use as the key.
     * @param status to use as the value.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
    	
    	// Just quit if we don't have a preferences file.
    	SharedPreferences prefs = getSharedPreferences(
    			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
    			Context.MODE_PRIVATE);
    	if(prefs == null)
    		return;

    	// Just quit if we can't edit the shared preferences.
    	SharedPreferences.Editor editor = prefs.edit();
    	if(editor == null)
    		return;
    	
    	// Save the status in this persistent shared preference.
    	editor.putString(key, status.name());
    	// commit() writes synchronously, so a readStatus call made after setStatus returns sees
    	// the new value.
    	editor.commit();
    }

    /**
     * Sets the current playlist, which is used as the basis for expanding.
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Static and shared by the whole process, so it survives this service being destroyed. It
    	// is written from the worker thread without synchronization.
    	Podcast24789_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
    	
		// A missing playlist or a null or empty filename ends as ERROR_SAVING, and the error
		// broadcast carries no playlist id.
		if(currentPlaylist == null || filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		
		// Save the status in a persistent shared preference and initialize 
		// members for retrieval by broadcast receivers after they start or 
		// restart.
		setStatus(PlaylistStatus.SAVING);

		// Make sure the {@code loader} member is not {@code null}.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if(loader == null) {
			return;
		}

		// Now try to save and report any {@code IOException}.
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
    }

    /**
     * The in-memory value serves this instance and its broadcasts. The preference under key
     * "STATUS" serves readStatus, so the two key strings must stay equal.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		saveStatusPref("STATUS", status);
    }
    
    /**
     * Null until a load or expand succeeds, or until setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * Called the first time the {@code Podcast24789_PlaylistManager} service 
	 * is invoked.  {@code onCreate()} is called before either 
	 * {@code onStartCommand()} or {@code onBind()}.
	 */
	@Override
    public void onCreate() {
    	super.onCreate();
    	
		// Every broadcast helper dereferences broadcastManager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * Called just before shutting down the service.
     */
    @Override
    public void onDestroy() {
    	
    	/* 
    	 * Stop a running loader, unless a save is in progress, and stop a 
    	 * running expander.
    	 */
		if(status != PlaylistStatus.SAVING) {
			if(loader != null)
				if(loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null)
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		
		// Allow superclass(es) to perform cleanup operations.
    	super.onDestroy();
    }
    
    /**
     * Called when client invokes {@code ContextWrapper.startService()} with an 
     * {@code Intent}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// Make sure we have an {@code Intent}.
    	if(intent != null) {
    		
    		String action = intent.getAction();
    		
    		if(ACTION_LOAD.equals(action)) {
    			
    			// Save the status in a persistent shared preference and 
    			// initialize members for retrieval by broadcast receivers after 
    			// they start or restart.
    			setStatus(PlaylistStatus.LOADING);
    			    			
    			// The max age defaults to one day.
    			String filename = 
    				intent.getStringExtra(Podcast24789_PlaylistManager.EXTRA_FILENAME);
    			// The default of 86400000 ms (24 × 60 × 60 × 1000) applies only when the extra is
    			// absent. createLoadIntent passes 0, which turns the staleness check off.
    			long maxAge = 
    				intent.getLongExtra(
    						Podcast24789_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
    						DateUtils.DAY_IN_MILLIS);
    			
    			// Quit if we didn't get a filename, then load the playlist.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
					return;
				}
    			// Null means stale, not found, failed or cancelled; the status set inside
    			// loadPlaylist tells which, and the NOT_LOADED broadcast carries it.
    			Playlist playlist = loadPlaylist(filename, maxAge);
				
    			// If loading or expanding has been cancelled, just quit, 
    			// after setting the status.  Otherwise broadcast the result.
    			if(!cancelled && 
    					(loader == null || !loader.isCancelled()) &&
    					(expander == null || !expander.isCancelled())) {
	                if(playlist != null) {
	                	if(playlist != null) {
	                		Intent intent_BROADCAST_PLAYLIST_LOADED = new Intent();
	                		intent_BROADCAST_PLAYLIST_LOADED.setAction(
	                				Podcast24789_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                		intent_BROADCAST_PLAYLIST_LOADED.addCategory(
	                				Intent.CATEGORY_DEFAULT);
	                		// The current playlist is replaced before the broadcast is sent, so a
	                		// receiver calling getCurrentPlaylist gets the one just loaded.
	                		Podcast24789_PlaylistManager.
	                		setCurrentPlaylist(playlist);
	        				intent_BROADCAST_PLAYLIST_LOADED.putExtra(
	                				Podcast24789_PlaylistManager.EXTRA_FILENAME,
	                				filename);
	                		intent_BROADCAST_PLAYLIST_LOADED.putExtra(
	                				Podcast24789_PlaylistManager.EXTRA_PLAYLIST_ID,
	                				playlist.id);
	                		broadcastManager.sendBroadcast(
	                				intent_BROADCAST_PLAYLIST_LOADED);
	                	}
	            	} else {
						Intent intent_BROADCAST_PLAYLIST_NOT_LOADED = 
							new Intent();
	            		intent_BROADCAST_PLAYLIST_NOT_LOADED.setAction(
	            				Podcast24789_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	            		intent_BROADCAST_PLAYLIST_NOT_LOADED.addCategory(
	            				Intent.CATEGORY_DEFAULT);
	            		intent_BROADCAST_PLAYLIST_NOT_LOADED.putExtra(
	                    		Podcast24789_PlaylistManager.EXTRA_STATUS,
	                    		status.name());
	            		intent_BROADCAST_PLAYLIST_NOT_LOADED.putExtra(
	                    		Podcast24789_PlaylistManager.EXTRA_FILENAME,
	                    		filename);
	            		broadcastManager.sendBroadcast(
	            				intent_BROADCAST_PLAYLIST_NOT_LOADED);
	            	}
    			} else {
    				// This overrides whatever status loadPlaylist set, and any playlist it read is
    				// dropped.
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, (String) null);
    				return;
    			}
    		} else if(ACTION_EXPAND.equals(action)) {
    			
    			// Save the status in a persistent shared preference and 
    			// initialize members for retrieval by broadcast receivers after 
    			// they start or restart.
    			setStatus(PlaylistStatus.EXPANDING);

    			// Declare playlists to be expanded and saved.
    			Playlist loadedPlaylist,
    				currentPlaylist = Podcast24789_PlaylistManager.getCurrentPlaylist();
    			
				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}

    			// Captured before expanding so that the cancel broadcast names the playlist the
    			// expansion started from.
    			String oldPlaylistId = currentPlaylist.id;
    			// An id left at the default 0 matches no resource, so getStringArray throws
    			// Resources.NotFoundException.
    			int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);
    			int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
    			int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
    			int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
    			String filename = intent.getStringExtra(
    					EXTRA_FILENAME);
    			boolean save = false;
    			// Only an empty filename blocks saving. A null filename passes here, and
    			// savePlaylist then reports ERROR_SAVING.
    			if(!"".equals(filename))
        			save = intent.getBooleanExtra(
        					EXTRA_SAVE_AFTER_EXPANDING,
        					false);
    			// Instantiate {@code PlaylistExpander}, which does the expanding.
				// Then do some error checking.
    			Resources resources;
				/*
				 * Quit if cancelled; otherwise expand the base playlist with the 
				 * given resources.
				 */
				if(cancelled) {
					// The flag is checked only before merging. A cancel that arrives during the
					// merge is caught by the expander check below.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, currentPlaylist.id);
					loadedPlaylist = null;
				} else if(currentPlaylist != null 
						&& (resources = getResources()) != null) {
					// Create the {@code PlaylistExpander} object.
					expander = new Playlist.PlaylistExpander(
		    				currentPlaylist.id,
		    				currentPlaylist.title);
					if(expander != null) {
	    				// Load the references we're going to merge into the 
	    				// playlist.
	        			String[] files = resources.getStringArray(filesResId);
	        			String[] titles = resources.getStringArray(titlesResId);
	        			String[] descriptions = resources.getStringArray(descriptionsResId);
	        			String[] trackTypes = resources.getStringArray(trackTypesResId);

    					// Set the fields in {@code PlaylistExpander} from the 
    					// general playlist.
    					expander.author = currentPlaylist.author;
    					expander.imageUrl = currentPlaylist.imageUrl;
    					expander.description = currentPlaylist.description;
		    			// Expand the currently loaded playlist.
	       				loadedPlaylist = expander.expand(files, titles, 
	        					descriptions, trackTypes).build();
					} else
						loadedPlaylist = null;
				} else
					loadedPlaylist = null;

				/*
				 * Scrap the expanded playlist if it was cancelled.
				 */
	       		if(expander != null && expander.isCancelled()) {
					// A cancel during the merge discards any merged playlist, even one that was
					// built.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, oldPlaylistId);
					return;
	       		}
	       		
				/*
				 * Now broadcast the playlist ID and save it if requested.
				 */
	       		if(loadedPlaylist != null) {
		       		// Status and current playlist are updated before the broadcast, so receivers
		       		// that read them see the expanded state.
		       		setStatus(PlaylistStatus.EXPANDED);
		    		AudioService.onPlaylistExpanded(loadedPlaylist);
		            if(loadedPlaylist != null) {
	            		Intent intent_EXPANDED = new Intent();
	            		intent_EXPANDED.setAction(
	            				Podcast24789_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	            		intent_EXPANDED.addCategory(
	            				Intent.CATEGORY_DEFAULT);
	            		 Podcast24789_PlaylistManager.
	            		 setCurrentPlaylist(loadedPlaylist);
	            		intent_EXPANDED.putExtra(
	                    		Podcast24789_PlaylistManager.EXTRA_PLAYLIST_ID,
	                    		loadedPlaylist.id);
	                    broadcastManager.sendBroadcast(intent_EXPANDED);
	            	}
	       			// Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
	       			if(save) {
	       				savePlaylist(loadedPlaylist, filename);
	       			}
	       		} else {
					// Reached when merging produced nothing or getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, currentPlaylist.id);
	       		}
    		} else if(ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again. A null current playlist or filename ends in
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(
    					Podcast24789_PlaylistManager.getCurrentPlaylist(),
    					intent.getStringExtra(EXTRA_FILENAME));
    		} else if(ACTION_CANCEL.equals(action)) {
    			
    			// Do nothing in this case, except from within onStartCommand().
    		}
    	}
    }
    
    /**
     * Template onStartCommand() invocation.  {@code startId} is a unique 
     * integer representing this specific request to start.  Handles 
     * cancelling before the request is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if(intent != null) {
    		String action = intent.getAction();
    		
    		if(ACTION_CANCEL.equals(action)) {

    			// Nothing in this class clears the flag, so it holds for the rest of this service
    			// instance's life.
    			cancelled = true;
    			if(loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if(expander != null) {
    				expander.cancel();
    			}
    			// stopSelf() without a start id stops the service regardless of later starts, so
    			// requests still queued may never be handled.
    			stopSelf();
    		}
    	}
    	// The cancel intent is still passed to the superclass, so it is queued and later reaches
    	// the empty ACTION_CANCEL branch.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Populate a {@code Playlist} with data from the given file.
     */
    private Playlist loadPlaylist(
    		String filename,
    		long maxAgeMillis) {
    	
    	// Initialize a local variable for the return {@code Playlist} object.
    	Playlist newPlaylist = null;
    	
    	// Each load replaces the loader field, so cancel requests reach only the latest loader.
    	loader = new Playlist.PlaylistLoader();
    	
    	// Attempt to load the playlist.
    	if(loader != null) {
    		try {
    			// The time is taken before opening, so time spent opening does not count toward
    			// the playlist's age.
    			long currentTimeMillis = System.currentTimeMillis();
    			
    			loader.load(this, filename);
    			
    			// If neither cancelled nor failed, see whether it's still fresh.
    			if(!loader.isCancelled() && !loader.hasFailed()) {
	    			/*
	    			 * The playlist is stale if a max age is given and the 
	    			 * time since it was last modified is negative or exceeds 
	    			 * that age.
	    			 */
	    			long timeSinceRefreshed = 
	    					currentTimeMillis - loader.timestamp;
	    			// Example: with maxAge 86400000 and lastModified 90000000 ms ago, the playlist
	    			// is stale. A lastModified in the future also counts as stale.
	    			if(maxAgeMillis > 0L && (timeSinceRefreshed < 0L 
	    					|| timeSinceRefreshed > maxAgeMillis)) {
	    				// A stale playlist is not read, so null is returned and callers broadcast
	    				// NOT_LOADED with status STALE.
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				newPlaylist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(newPlaylist);
	    			}
    			}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to get NOT_FOUND.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return newPlaylist;
    }

}
