/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * Playlist from a file and can reject it by age. EXPAND builds a new Playlist from the in-memory
 * one plus four string-array resources, and can save it afterwards. SAVE writes the in-memory
 * playlist to a file. Results go out as local broadcasts, and each step's PlaylistStatus is kept
 * in a field and also written to SharedPreferences. The static currentPlaylist links the actions,
 * so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call, while CANCEL is acted on
 * from the main thread in onStartCommand.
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
 * A background {@link IntentService} that loads, expands and saves
 * {@link Playlist} objects.
 */
public class Podcast24822_PlaylistManager extends IntentService {
	/**
	 * Holds the last status passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name, and onDestroy reads it so that a save in progress is left to finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The loader, expander and cancelled fields are written by one thread and read by another (the
	 * worker thread in onHandleIntent, the main thread in onStartCommand and onDestroy), so
	 * volatile is needed for each side to see the other's writes.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Starts false for each service instance; once a CANCEL intent sets it, any LOAD or EXPAND
	 * that this instance still handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives one service instance; it is set after a successful load or expand or
	 * by setCurrentPlaylist, and EXPAND and SAVE use it as their input.
	 */
	private static Playlist currentPlaylist;
	
	private final static String ACTION_PREFIX = 
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.";
	/**
	 * Extra keys use this prefix, which is not the same string as ACTION_PREFIX, so senders and
	 * receivers must build keys from this one.
	 */
	private final static String EXTRA_PREFIX = 
		"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	
	// Name of the SharedPreferences file holding the status.
	private static final String PlaylistManager_class = 
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager";
	private static final String PlaylistStatusKey = "STATUS";
	
	/**
	 * Age limit used for LOAD when the intent carries no MAX_AGE_MILLISECS extra.
	 */
	private static final long MILLISECS_IN_DAY = DateUtils.DAY_IN_MILLIS;
	
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Actions of the replies; they are sent through LocalBroadcastManager, so only receivers
	 * registered with it in this app get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Creates a {@link #ACTION_LOAD} {@link Intent} that can be used to 
	 * initiate loading a {@link Playlist} from file storage in a Service.
	 */
	static Intent createLoadIntent(
			 final Context context,
			 final String  fileName)
	{
		// Names this service class explicitly, so passing the intent to startService queues it for
		// onHandleIntent.
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Podcast24822_PlaylistManager.class);

		intent.putExtra(EXTRA_PREFIX + "FILENAME", 
						fileName);
		
		// Note that this disables age comparison.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						(long) 0);
		
		return intent;
	}
	
	/**
	 * Lets other classes build the broadcast action strings for their intent filters, since the
	 * constants are private.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Loads the playlist from local storage if it is not older than the
	 * maximum age (expressed as milliseconds from now).
	 * @param fileName -- name of the playlist file on disk.
	 * @param maxAgeMilliseconds -- maximum age since the save date of the file
	 * 	   on disk. If <= 0, then the playlist is loaded whatever its age.
	 * @return the loaded {@link Playlist} or null if it couldn't be loaded
	 * 	   or the cached file on disk is too old. 
	 */
    private Playlist loadPlaylist(
    		final String fileName, 
    		final long   maxAgeMilliseconds)
    {
		// Stays null unless the file loads, is neither cancelled nor failed, and passes the age
		// test; the caller treats null as not loaded and reads the reason from status.
		Playlist thePlaylist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before reading, so the time spent loading the file does not count toward
				// its age.
				final long start = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader was cancelled or failed without throwing, no status is set here,
				// so status stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Reject file if it is too old.
					final long lastSaveTime = 
						loader.timestamp;
					// Example: start 100,000,000 and saved timestamp 20,000,000 give an age of
					// 80,000,000, which is within a day (86,400,000) and is accepted; a timestamp
					// later than start gives a negative age, which passes only when
					// maxAgeMilliseconds is 0 or less.
					final long age = start - lastSaveTime;
					if (maxAgeMilliseconds <= 0 || 
						(age >= 0 &&
						 age <= maxAgeMilliseconds)) {
						
						thePlaylist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// or sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(thePlaylist);
					}
					else {
						// A stale file is read from disk but discarded; the caller sees null with
						// status STALE.
						setStatus (PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return thePlaylist;
    }

    /**
     * Reads the status value recorded in the application's SharedPreferences.
     * @param context -- any context that can access the SharedPreferences.
     * @return the status value, or PlaylistStatus.UNKNOWN if none has been
     * 	   recorded.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
    	// Reads the same preferences file and key that writeStatusPref writes, so a component with
    	// no reference to the service still sees its latest status.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = 
    		context.getSharedPreferences(PlaylistManager_class, Context.MODE_PRIVATE);

    	if (prefs != null                       &&
    		prefs.contains(PlaylistStatusKey))  {

    		final String statusString = 
    			prefs.getString(PlaylistStatusKey, PlaylistStatus.UNKNOWN.name());
    		// Stored strings come from PlaylistStatus.name(), so valueOf maps them back;
    		// Enum.valueOf throws IllegalArgumentException for any other string.
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return status;
    }
    
	/**
	 * Sends a message on the local broadcast to indicate that the playlist has been 
	 * saved.
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PREFIX + "FILENAME", 
        					 filename);
        broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Sends a message on the local broadcast to indicate that an error has 
	 * occurred.
	 */
	private void broadcastError(final String fileName,
								final String playlistId)
	{
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, e.g. ERROR_SAVING or
        // CANCELLED_LOADING.
        localIntent.putExtra(EXTRA_PREFIX + "STATUS", 
        					 this.status.name());
        // Only non-null ids are added: load and save errors pass the file name, expand errors the
        // playlist id.
        if (fileName != null) {
        	localIntent.putExtra(EXTRA_PREFIX + "FILENAME", 
        						 fileName);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", 
        						 playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
	}
	
	private void writeStatusPref(
			final String key, 
			final PlaylistStatus status)
	{
    	SharedPreferences prefs = 
    		getSharedPreferences(
    			PlaylistManager_class, 
    			Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit() writes synchronously, so the stored status is updated before the worker
    			// thread moves on.
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Sets the current {@link Playlist} object that is in memory.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Lets callers supply the input for a later EXPAND or SAVE without a LOAD.
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(
			final Playlist playlist,
			final String   filename)
	{
		// A null playlist or a null or empty filename skips to the ERROR_SAVING path below.
		if (playlist != null && 
			filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the shared field so onDestroy can see it; onDestroy leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return; // done!
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or an IOException; success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,
					   null);
	}
	
	/**
	 * Gets the {@link Playlist} object loaded in memory.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Answers whether the playlist is in the process of being expanded.
	 * @return true if expanding is in progress and false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// Reads the stored status rather than the field, so it reflects the last status written,
		// even from a run that has already ended.
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Answers whether the playlist is in the process of being loaded or 
	 * expanded.
	 * @return true if either has started and false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Answers whether the playlist is in the process of being saved or
	 * expanded.
	 * @return true if either has started and false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// The field and the stored preference are updated together, so broadcasts and the static
		// readers report the same status.
		writeStatusPref(PlaylistStatusKey, status);
	}
	
    public Podcast24822_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Podcast24822_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Set here so it exists before the first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Tell the loader to stop what it's doing.
    	if (status != PlaylistStatus.SAVING &&
    		loader != null                  &&
    			(loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Tell the expander to stop what it's doing.
    	if (expander != null               &&
    		(expander.isPending() ||
    		 expander.isRunning()))  {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		// LOADING is set first, so isLoadingOrExpanding returns true for the whole load,
        		// including the filename check.
        		setStatus(PlaylistStatus.LOADING);
                
        		final String filename = 
         		   intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

         		// A missing extra means a one-day limit; createLoadIntent puts 0, which accepts
         		// any age.
         		final long maxAgeMilliseconds =
         		   intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
         				   				        MILLISECS_IN_DAY);
         		
         		if (filename != null && !"".equals(filename)) {
	        	   final Playlist playlist = 
	        		   loadPlaylist(filename, maxAgeMilliseconds);
	        	   
	        	   // Checked after loading, so a CANCEL that arrives mid-load wins: the result is
	        	   // dropped and not made current, even though loadPlaylist may already have told
	        	   // AudioService.
	        	   if (cancelled                      ||
	        		   loader     != null && loader.isCancelled()       || 
	        		   expander   != null && expander.isCancelled()) {

		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename,
		        					   null        );
		        		return;
	        	   }
	        	   
	        	   if (playlist != null) {
	        		   if (playlist != null) {
		        	       final Intent localIntent = 
		        	    	   new Intent();
		        	       localIntent.setAction(
		        	    		   BROADCAST_PLAYLIST_LOADED);
		        	       localIntent.addCategory(
		        	    		   Intent.CATEGORY_DEFAULT);
		        	       // The loaded playlist becomes the input for later EXPAND and SAVE
		        	       // intents.
		        	       currentPlaylist = playlist;
		        	       localIntent.putExtra(
		        	    		   EXTRA_PREFIX + "FILENAME", 
		        	    		   filename);
		        	       localIntent.putExtra(
		        	    		   EXTRA_PREFIX + "PLAYLIST_ID", 
		        	    		   playlist.id);
			
		        	       broadcastManager.sendBroadcast(
		        	    		   localIntent);
	        		   }
	        		   
	        		   return;
	        	   }
	        	   else {
	        		   final Intent localIntent = 
	        			   new Intent();
	        	       localIntent.setAction(
	        	    		   BROADCAST_PLAYLIST_NOT_LOADED);
	        	       localIntent.addCategory(
	        	    		   Intent.CATEGORY_DEFAULT);
	        	       // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
	        	       // ERROR_LOADING, so receivers can tell why nothing was loaded.
	        	       localIntent.putExtra(
	        	    		   EXTRA_PREFIX + "STATUS", 
	        	    		   this.status.name());
	        	       localIntent.putExtra(
	        	    		   EXTRA_PREFIX + "FILENAME", 
	        	    		   filename);
	        	       
	        	       broadcastManager.sendBroadcast(
	        	    		   localIntent);
	        	       return;
	        	   }
         		}
         		
         		// Reached only when the filename extra is missing or empty.
         		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename,
        					   null);
        		return;
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// With no current playlist, control falls to ERROR_EXPANDING with no ids in the
            	// error broadcast.
            	final Playlist aPlaylist = currentPlaylist;
            	
            	if (aPlaylist != null) {
            		final String lastFilename   = aPlaylist.id;
            		Playlist expandedPlaylist   = null;
            		// The four resource ids name string arrays passed in this order to expand;
            		// each defaults to 0 when its extra is absent.
            		final int    fileIDsRes     = 
            			intent.getIntExtra(
            				EXTRA_PREFIX + "FILES_RES_ID",
            				0);
            		final int    titlesRes      = 
            			intent.getIntExtra(
        	    			EXTRA_PREFIX + "TITLES_RES_ID",
        	    			0);
            		final int    descriptionsRes= 
            			intent.getIntExtra(
        	    			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        	    			0);
            		final int    trackTypesRes  = 
            			intent.getIntExtra(
        	    			EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        	    			0);
            		final String filename       =
            			intent.getStringExtra(
            				EXTRA_PREFIX + "FILENAME");
            		// With a null filename, "".equals is false, so saveAfter follows the extra
            		// alone and savePlaylist then ends in ERROR_SAVING; an empty filename turns
            		// saving off.
            		final boolean saveAfter     =
            			!"".equals(filename)           &&
            			intent.getBooleanExtra(
            				EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            				false);
            		
            		// The code below still runs after this branch: with expandedPlaylist null it
            		// ends either in CANCELLED_EXPANDING again, if the expander field reports
            		// cancelled, or in ERROR_EXPANDING, each with its own error broadcast.
            		if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null,
            					       aPlaylist.id           );
            		}
            		else if (aPlaylist     != null) {
            			
        	        	final Resources resources = getResources();
        	            if (resources != null) {
	    	            	
	    	            	// The expander starts from the source playlist's id and title and is
	    	            	// given its author, category and description before expanding.
	    	            	expander = 
	    	            		new Playlist.PlaylistExpander(
	    	            				aPlaylist.id, 
	    	            				aPlaylist.title          );
	    	
	    	            	if (expander != null) {
	    	            		final String[] filenamesArray     = 
	    	            			resources.getStringArray(fileIDsRes);
	    	            		final String[] titlesArray        = 
	    	            			resources.getStringArray(titlesRes);
	    	            		final String[] descriptionsArray  = 
	    	            			resources.getStringArray(descriptionsRes);
	    	            		final String[] trackTypesArray    = 
	    	            			resources.getStringArray(trackTypesRes);
		
		    	            	expander.author      = aPlaylist.author;
		    	            	expander.category    = aPlaylist.category;
		    	            	expander.description = aPlaylist.description;
		    	            	
		    	            	// expand takes the four arrays and build returns the new Playlist;
		    	            	// cancel() from the main thread can stop this, and that is checked
		    	            	// just below.
		    	            	expandedPlaylist = 
		    	            		expander
		    	            			.expand(	filenamesArray   ,
		    	            		   		titlesArray      ,
		    	            		   		descriptionsArray, 
		    	            		   		trackTypesArray  )
		    	            	    .build();
	    	            	}
        	            }

            		}
            	
	            	// Checked before the result, so a cancelled expansion is reported as cancelled
	            	// even if build returned a playlist, and that playlist is not made current.
	            	if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null,
		        					   lastFilename);
		        		return;
	            	}
	            	
	            	if (expandedPlaylist != null) {
	            		// AudioService gets the expanded playlist before the broadcast, and
	            		// currentPlaylist is then replaced so a later SAVE writes the expanded
	            		// version.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		
	            		if (expandedPlaylist != null) {
				        	final Intent localIntent = 
				        		new Intent();
				        	localIntent.setAction(
				        		BROADCAST_PLAYLIST_EXPANDED);
				            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = expandedPlaylist;
				            localIntent.putExtra(
				            	EXTRA_PREFIX + "PLAYLIST_ID", 
				            	expandedPlaylist.id);
				            
				            broadcastManager.sendBroadcast(localIntent);
	            		}
	            		
	            		// savePlaylist moves status to SAVING and then SAVED or ERROR_SAVING, so
	            		// EXPANDED is not the final stored status when saving follows.
	            		if (saveAfter) {
	            			savePlaylist(expandedPlaylist,
	            						 filename);
	            		}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null,
	            					   lastFilename);
	            	}
	            	return;
            	}
            	
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null,
            				   null);
            }
            else if (ACTION_SAVE.equals(action)) {
            	// SAVE writes whatever currentPlaylist holds at this moment.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist,
            				 intent.getStringExtra(
            					 EXTRA_PREFIX + "FILENAME"));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Callback receives the action cancellation intent, which can be
     * used to stop a loading or expanding thread.
     */
	@Override
    public int onStartCommand(
    		Intent intent, 
    		int flags, 
    		int startId) 
    {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes queued intents one at a time, so CANCEL is acted on here to reach a load or expand
        // that is already running.
        if (intent != null) {
            final String action = intent.getAction();
        	
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true; // global flag
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Flush the queue
            	this.stopSelf();
            }
        }
        
        // The superclass still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
