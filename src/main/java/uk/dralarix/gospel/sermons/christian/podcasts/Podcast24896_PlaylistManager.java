/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel requests are caught earlier, in
 * onStartCommand on the main thread, so they can stop work that is already running. Each step
 * writes a PlaylistStatus to a private SharedPreferences file, which lets other components query
 * progress through the static read helpers. The loaded or expanded playlist is kept in a static
 * field. Expand and save both work on that stored playlist, so a successful load has to come
 * first.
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

public class Podcast24896_PlaylistManager extends IntentService
{
	private static final String STATUS_KEY = "STATUS";
	
	private static final String PREF_FILE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager";
	
	private static final String ACTION_LOAD_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE_PLAYLIST_COMPLETE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SAVE_PLAYLIST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, so it is volatile.
	 * Once set to true it is never reset, which means later requests handled by this instance are
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Max age 0 turns off the staleness check in loadPlaylist. The 24-hour default in
     * onHandleIntent is used only when the extra is missing.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Podcast24896_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    public static String getActionPrefix()
    {
    	return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.";
    }
    
    public Podcast24896_PlaylistManager()
    {
        super("Podcast24896_PlaylistManager");
    }
   
    /**
     * Reads the status that setStatus last committed, so it works without a running service
     * instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    	
    	if (pref != null)
    	{
    		if (pref.contains(STATUS_KEY))
        	{
        		String statusName = pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(statusName);
        	}
    	}
    	
    	return status;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx)
    {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Keeps the in-memory copy for broadcasts and persists it with a synchronous commit, so
     * readStatus from another component sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	writeStatus(STATUS_KEY, status);
    }
    
    private void writeStatus(String statusKey, PlaylistStatus status)
    {
    	SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    	
    	if (pref != null)
    	{
    		SharedPreferences.Editor editor = pref.edit();
    		
    		if (editor != null)
    		{
    			editor.putString(statusKey, status.name());
        		editor.commit();
    		}
    	}
    }
    
    /**
     * A null playlist or a null or empty filename skips the loader and reports ERROR_SAVING. On
     * success it ends in SAVED plus a PLAYLIST_SAVED broadcast, and on an IOException it ends in
     * ERROR_SAVING plus an error broadcast.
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
			// Stored in the field so onDestroy can see that a loader exists. onDestroy leaves it
			// running while status is SAVING.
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
     * Returns a playlist only when the file loads and is fresh. Every other case returns null,
     * with the reason left in status (STALE, NOT_FOUND, ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
    		try
    		{
    			// Taken before loading, so the time spent reading the file does not count toward
    			// the age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			
    			// if loading was cancelled or encountered an IO error then don't try to parse file
    			if (loader.isCancelled() || loader.hasFailed())
    			{
    				return null;
    			}
    			
    			// For example, with maxAge 86,400,000 ms (24 h) and a timestamp 25 h old, age is
    			// 90,000,000, which is greater than maxAge, so the status becomes STALE and null
    			// is returned. A negative age, meaning a timestamp in the future, is also treated
    			// as stale.
    			long age = now - loader.timestamp;
    			if (maxAge > 0 && (age < 0 || age > maxAge))
    			{
    				setStatus(PlaylistStatus.STALE);
    			}
    			else
    			{
    				playlist = loader.getPlaylist(this);
        			
        			setStatus(PlaylistStatus.FRESH);
        			
        			// AudioService is told about the playlist before the caller stores it or sends
        			// any broadcast.
        			AudioService.onPlaylistLoaded(playlist);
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
     * Shared by all failure paths, including load and expand errors despite the action name. The
     * current status name is attached so receivers can tell the causes apart.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
		intent.setAction(ACTION_SAVE_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
		intent.setAction(ACTION_SAVE_PLAYLIST_COMPLETE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }
    
    @Override public void onCreate()
    {
    	super.onCreate();
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy()
    {
    	// Loads are cancelled when the service is torn down, but a save in progress is left to
    	// finish so the file is written completely.
    	if (status != PlaylistStatus.SAVING && loader != null)
    	{
    		// cancel loading, but not saving
    		if (loader.isPending() || loader.isRunning())
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		// cancel expanding
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	@Override protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	        
	        // Status goes to LOADING before validation, so readers see LOADING briefly even for an
	        // invalid request.
	        if (ACTION_LOAD_PLAYLIST.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Falls back to 24 hours only when the extra is absent, and createLoadIntent
	        	// always supplies 0.
	        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load the playlist
    			Playlist playlist = loadPlaylist(filename, maxAge);
    			
    			// if loading or expanding was cancelled then report an error
				// instead of the playlist
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// if successfully loaded playlist then store it in a static variable
        			if (playlist != null)
        			{
        				setCurrentPlaylist(playlist);
        				
        				Intent playlistIntent = new Intent();
	        			playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
	        			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			playlistIntent.putExtra(EXTRA_FILENAME, filename);
	        			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcaster.sendBroadcast(playlistIntent);
        			}
        			else
        			{
        				// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader that failed.
        				// The status extra carries the reason.
        				Intent notLoadedIntent = new Intent();
	        			notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	        			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcaster.sendBroadcast(notLoadedIntent);
        			}
				}
	        }
	        else if (ACTION_EXPAND_PLAYLIST.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// if there is no playlist then we can't expand it
        		Playlist oldPlaylist = getCurrentPlaylist();
				
				// Expansion rebuilds the stored playlist, so without a prior successful load it
				// fails at once with ERROR_EXPANDING.
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = oldPlaylist.id;
				
	        	// The four ids name string-array resources, read below with getStringArray. A
	        	// missing extra gives 0.
	        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving needs both the flag and a filename that is not the empty string. A null
    			// filename still passes the first test and then fails inside savePlaylist with
    			// ERROR_SAVING.
    			final boolean saveAfter = !"".equals(filename) &&
    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
    			Playlist newPlaylist = null;
	        	
	        	// if in the meantime the playlist expansion was cancelled
	    		// then report it instead of expanding
	        	if (cancelled)
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, oldPlaylist.id);
	        	}
	        	else if (oldPlaylist != null)
	        	{
	        		Resources resources = getResources();
    				if (resources != null)
    				{
		    			// Assigned to the field before expanding so that onStartCommand or
		    			// onDestroy can cancel it mid-expansion.
		    			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
		    			if (expander != null)
		    			{
		    				String[] files = resources.getStringArray(filesResId);
		    				String[] titles = resources.getStringArray(titlesResId);
		    				String[] descriptions = resources.getStringArray(descriptionsResId);
		    				String[] trackTypes = resources.getStringArray(trackTypesResId);
		    				
		    				// Carries over the playlist's description, modes and image, so the
		    				// expanded playlist keeps them.
		    				expander.description = oldPlaylist.description;
		    				expander.shuffleMode = oldPlaylist.shuffleMode;
		    				expander.imageUrl = oldPlaylist.imageUrl;
		    				expander.repeatMode = oldPlaylist.repeatMode;
		    				newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    			}
    				}
	        	}
        		
	 			// if expansion was cancelled
				// then don't save or broadcast the playlist
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					// if successfully expanded the playlist
					// then broadcast it
					if (newPlaylist != null)
		        	{
						setStatus(PlaylistStatus.EXPANDED);
						
		        		// AudioService receives the new playlist, and does so before the current
		        		// playlist is replaced.
		        		AudioService.onPlaylistExpanded(newPlaylist);
		        		
		        		if (newPlaylist != null)
	        			{
	        				// Replacing the stored playlist here means a following save or expand
	        				// works on the expanded version.
	        				setCurrentPlaylist(newPlaylist);
	        				
	        				Intent expandedIntent = new Intent();
		        			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		        			broadcaster.sendBroadcast(expandedIntent);
	        			}
		        		
		        		// should we save the playlist after expanding?
		        		if (saveAfter)
	        			{
	        				// Runs on the same worker thread, so status moves from EXPANDED to
	        				// SAVING and then to SAVED or ERROR_SAVING, and a second broadcast
	        				// follows.
	        				savePlaylist(newPlaylist, filename);
	        			}
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		
		        		broadcastError(null, playlistId);
		        	}
				}
	        }
	        else if (ACTION_SAVE_PLAYLIST.equals(action))
	        {
	        	// savePlaylist sets SAVING again or ERROR_SAVING, so this line mainly marks the
	        	// status before the stored playlist is read.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
    			savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// cancelling is handled in onStartCommand
	        }
    	}
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect on work
	 * already in progress rather than waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// True only when the intent is non-null and its action is CANCEL.
    	if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction())))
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
    		
    		// Leads to onDestroy, which cancels any pending or running loader or expander again.
    		stopSelf();
    	}
    	
    	// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
