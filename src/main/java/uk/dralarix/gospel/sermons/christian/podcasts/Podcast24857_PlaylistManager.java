/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a stored status and as a local broadcast. Each request first records
 * an in-progress status through updateStatus, which keeps it in the volatile field and in shared
 * preferences so the static is* helpers can read it from other components. A successful load or
 * expansion is handed to AudioService and kept in the static currentPlaylist, which later EXPAND
 * and SAVE requests work on, so a load or setCurrentPlaylist has to come first. CANCEL is acted on
 * in onStartCommand on the main thread, where it marks the live loader or expander, and the worker
 * thread checks for this once a load or expansion returns.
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

public class Podcast24857_PlaylistManager extends IntentService
{
	/**
	 * Sends every result intent; it is assigned in onCreate, so no broadcast can be sent before
	 * the service is created.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcastError and the PLAYLIST_NOT_LOADED intent copy its name into the
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance of this service in the process; set by a
	 * successful load or expansion or by setCurrentPlaylist, and read as the source for EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND handling on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader was created last, for either a load or a save; volatile so
	 * onStartCommand and onDestroy on the main thread see the one the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix()
	{
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.";
	}
	
	public Podcast24857_PlaylistManager()
	{
		super( "Podcast24857_PlaylistManager" );
	}
	
	/**
	 * Static so other components can ask for the state without a running service; gives UNKNOWN
	 * when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			if ( preferences.contains( "STATUS" ) ) 
			{
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) ); 
			}
		}
		return status;
	}
	
	/**
	 * Writes to the same preferences file that readStatus reads.
	 */
	private void writeStatus( String name, PlaylistStatus value )
	{
		SharedPreferences preferences = this.getSharedPreferences( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( name, value.name() );
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved( String fileName )
	{
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName );
		broadcaster.sendBroadcast( intent );
	}
	
	/**
	 * The STATUS extra is the current field, so callers set the error status with updateStatus
	 * before calling this; a null file name or id is left out of the intent.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name() );
		if ( fileName != null )
		{
			intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName );
		}
		if ( playlistId != null )
		{
			intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcaster.sendBroadcast( intent );
	}
	
	/**
	 * Keeps the in-memory and stored status in step; every status change in this service goes
	 * through here.
	 */
	private void updateStatus( PlaylistStatus status )
	{
		this.status = status;
		writeStatus( "STATUS", status );
	}
	
	/**
	 * Returns the playlist only when the file loads and is young enough, otherwise null, with the
	 * status saying why; FileNotFoundException gives NOT_FOUND and any other IOException gives
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String fileName, long maxPlaylistAgeMillisecs )
	{
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL arriving during the load can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try	
			{
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load( this, fileName );
				// A cancelled or failed load sets no status here, so the status stays at LOADING
				// as set by the caller, and null is returned.
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// Age is measured from the time taken before loading began. With the default
					// limit of 86,400,000 and a timestamp two hours old, age is 7,200,000, so the
					// playlist is FRESH; a timestamp in the future gives a negative age and is
					// STALE; a limit of zero or less skips the check.
					long playlistAge = currentTimeMillisecs - loader.timestamp;
					// If the playlist is still usable... 
					if ( maxPlaylistAgeMillisecs <= 0 || ( playlistAge >= 0 && playlistAge <= maxPlaylistAgeMillisecs ) )
					{
						// Load the playlist tracks...
						playlist = loader.getPlaylist( this );
						// Tell listeners we're fresh loaded according to the timestamp checked...
						updateStatus( PlaylistStatus.FRESH );
						// Hand the playlist to the audio service...
						AudioService.onPlaylistLoaded( playlist );
					}
					else
					{
						// Tell listeners that the playlist isn't usable because it's too old...
						updateStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( FileNotFoundException fileException )
			{
				// Tell listeners that the playlist couldn't be found or opened...
				updateStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioException )
			{
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// for NOT_FOUND to be reported.
				ioException.printStackTrace();
				// Tell listeners that the playlist couldn't be processed for some reason...
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Saves only with a non-null playlist and a non-empty file name; any other input, or an
	 * IOException, ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String fileName  )
	{
		if ( playlist != null && fileName != null && !"".equals( fileName ) )
		{
			updateStatus( PlaylistStatus.SAVING );
			// Replaces the loader field, so a CANCEL during the save reaches this loader, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
			{
				try	
				{
					loader.save( this, fileName );
					updateStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( fileName );
					// Returning skips the error path below, which every other route reaches.
					return;
				}
				catch ( IOException ioException )
				{
					ioException.printStackTrace();
				}
			}
		}
		updateStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
    	// Must be set before any request is handled, since every broadcast uses it.
    	broadcaster = LocalBroadcastManager.getInstance( this );
	}
	
    @Override
    public void onDestroy()
    {
    	// Cancel an unfinished load unless we're saving...
    	if ( status != PlaylistStatus.SAVING )
    	{
	        // Only a pending or running loader is marked, and not while SAVING, when the loader
	        // holds a save rather than a load.
	        if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
	        {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
    	// Cancel an unfinished expansion...
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
        {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// A null intent does nothing.
    	if( intent != null )
    	{
	    	String action = intent.getAction();
	    	// If we were asked to load the playlist...
	    	if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) 
	    	{
	    		// Set before the extras are checked so isLoadingOrExpanding is true for the whole
	    		// request.
	    		updateStatus( PlaylistStatus.LOADING );
	
	    		// Get the file name and maximum age from the intent...
    			String fileName = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME" ); 
	    		// When the extra is missing the limit is one day; createLoadIntent sends 0, so its
	    		// loads never go stale.
	    		long maxPlaylistAgeMillisecs = intent.getLongExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS ); 

	    		if ( fileName != null && !"".equals( fileName ) )
	    		{
    				// Load the playlist...
    				Playlist playlist = loadPlaylist( fileName, maxPlaylistAgeMillisecs );
    				// Any CANCEL seen before this check reports CANCELLED_LOADING, even if
    				// loadPlaylist already returned a playlist and handed it to AudioService.
    				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) 
    				{
    					updateStatus( PlaylistStatus.CANCELLED_LOADING );
    					broadcastError( fileName, null );
    				}
    				else
    				{
    					if ( playlist != null )
    					{
    						if ( playlist != null )
    						{
		    					Intent playlistIntent = new Intent();
		    					playlistIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
		    					playlistIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    		    		
	    						// Note which playlist we've loaded...
	 							currentPlaylist = playlist;
	 		    	            playlistIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName );
	    						playlistIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
		    		            broadcaster.sendBroadcast( playlistIntent );
    						}
	    				}
	    				else
	    				{        		
	    					Intent playlistIntent = new Intent();
	    					playlistIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
	    					playlistIntent.addCategory( Intent.CATEGORY_DEFAULT );
	    		            // This covers STALE, NOT_FOUND and ERROR_LOADING, told apart by this
	    		            // extra; a loader that failed without an exception leaves it at
	    		            // LOADING.
	    		            playlistIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name() );
	    		            playlistIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName );
	    		            broadcaster.sendBroadcast( playlistIntent );
	    				}    				
    				}
	    		}
	    		else
	    		{
					// A missing or empty file name fails at once, and no load is tried.
					updateStatus( PlaylistStatus.ERROR_LOADING );
    				broadcastError( fileName, null );
	    		}
	    	}
	    	else
	    	// If we were asked to expand the existing playlist...
	    	if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) 
	    	{
	    		// Set before the null check so isExpanding and isSavingOrExpanding are true while
	    		// the expansion runs.
	    		updateStatus( PlaylistStatus.EXPANDING );
	
				// Get the existing playlist as the target for expansion...
				Playlist playlist = currentPlaylist;
	    		// Needs a playlist from an earlier load, expansion or setCurrentPlaylist; without
	    		// one the request ends as ERROR_EXPANDING with no id in the error broadcast.
	    		if ( playlist != null )
	    		{
		    		String playlistId = playlist.id;
	    			// Get the extras for expanding the playlist...
	    			final int fileNames = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0 );
	    			final int titles = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0 );
	    			final int descriptions = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
	    			final int trackTypes = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
	    			
	    			String fileName = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME" ); 
	    			boolean saveAfterExpanding = false;
	    			// A null file name does not equal "", so the flag is still read; savePlaylist
	    			// then rejects the null name as ERROR_SAVING.
	    			if ( !"".equals( fileName ) )
	    			{
	    				saveAfterExpanding = intent.getBooleanExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
	    			}
	    			Playlist expandedPlaylist = null;
					// Check for cancellation...
	    			if ( cancelled )
	    			{
	    				updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
	    			}
	    			else
	    			{
	    				Resources resources = null;
						// Get some resources for expanding the playlist...
						if ( playlist != null )
						{
							resources = this.getResources();
						}
						if ( resources != null )
						{
							// Create an expander from the playlist's id and title...
			    			expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
			    			if ( expander != null )
			    			{
								// Each resource id defaults to 0 when its extra is missing, and
								// getStringArray throws Resources.NotFoundException for an id that
								// names no array, so senders have to supply all four ids.
								String[] fileNamesList = resources.getStringArray( fileNames );
								String[] titlesList = resources.getStringArray( titles );
								String[] descriptionsList = resources.getStringArray( descriptions );
								String[] trackTypesList = resources.getStringArray( trackTypes );
								// The expander is built from the id and title only, so these
								// fields are copied from the current playlist before expand runs.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								// Expand the playlist...
								expandedPlaylist = expander.expand( fileNamesList, titlesList, descriptionsList, trackTypesList ).build();
			    			}
						}
	    			}

	    			// Check for cancellation again...
	    			if ( expander != null && expander.isCancelled() )
	    			{
	    				// Checked after expanding because a CANCEL handled in onStartCommand calls
	    				// expander.cancel() while expand runs on this thread.
	    				updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
	    			}
	    			else
	    			{
	    				// A null result means no resources were available or the expansion
	    				// produced nothing.
	    				if ( expandedPlaylist != null )
	    				{
	    					updateStatus( PlaylistStatus.EXPANDED );
	    					// Hand the expanded playlist to the audio service...
	    					AudioService.onPlaylistExpanded( expandedPlaylist );
	    					
	   						Intent playlistIntent = new Intent();
	   						playlistIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
	   						playlistIntent.addCategory( Intent.CATEGORY_DEFAULT );
	   	    					
	   						// This becomes the playlist that later EXPAND and SAVE requests use.
	   						currentPlaylist = expandedPlaylist;
	   						playlistIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
		    				broadcaster.sendBroadcast( playlistIntent );

	    					// If we were asked to save the expanded playlist...
	    					if ( saveAfterExpanding )
	    					{
	    						// Runs after the EXPANDED broadcast, so listeners see EXPANDED,
	    						// then SAVING, and then SAVED or ERROR_SAVING.
	    						savePlaylist( expandedPlaylist, fileName );
	    					}
	    				}
	    				else
	    				{
	    					updateStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );
	    				}
	    			}
	    		}
	    		else
	    		{
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
	    		}

	    	}
	    	else
            // If we were asked to save the existing playlist (this may be expanded or not)...
        	if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) 
        	{
        		// savePlaylist sets SAVING again itself; a null currentPlaylist or a missing file
        		// name ends as ERROR_SAVING.
        		updateStatus( PlaylistStatus.SAVING );
        		
	    		String fileName = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME" ); 

	    		savePlaylist( currentPlaylist, fileName );
        	}
	    	else
				if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) 
				{
					// Cancellation is handled in onStartCommand
				}
    	}
	}
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
     * request is still being handled on the worker thread, rather than waiting its turn in the
     * queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if ( intent != null )
    	{
	    	String action = intent.getAction();
	    	if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) 
	    	{
	        	cancelled = true;
	        	if ( loader != null )
	        	{
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if ( expander != null )
	        	{
	        		expander.cancel();
	        	}
	        	// Stopping leads to onDestroy, which also cancels any loader or expander that is
	        	// still pending or running.
	        	stopSelf();
	    	}
    	}
    	// The superclass still receives the CANCEL intent; if it reaches onHandleIntent, no branch
    	// there does any work.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The zero age limit makes a saved playlist usable whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Podcast24857_PlaylistManager.class );
	    intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName );
	    intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
    	return intent;
	}
    
    /**
     * Lets other components set the playlist that EXPAND and SAVE act on without a load.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
		currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * These checks read the stored status, so they reflect the last status written, even by a
     * service instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus( context );
    	return ( status == PlaylistStatus.EXPANDING ); 
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus( context );
    	return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus( context );
    	return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ); 
    }
}
