/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. The current playlist
 * lives in a static field. Loading and expanding replace it, and saving reads it, so SAVE and
 * EXPAND act on whatever was last loaded, expanded or set. Each setStatus call also writes the
 * status to private shared preferences, so the static is...() helpers can report progress to other
 * components without binding to the service. A CANCEL intent is acted on in onStartCommand on the
 * calling thread, so it can reach a task that is already running in onHandleIntent.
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

public class Podcast24931_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so cancellation only reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Once a CANCEL intent sets this, it stays true for the life of this service instance, and
	 * later LOAD and EXPAND intents handled by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a destroyed service instance within the process and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;
	
	private static final String ACTION_BASE	   = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager";   
	private static final String ACTION_LOAD    = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND  = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE	   = ACTION_BASE + ".action.SAVE";		  
	private static final String ACTION_CANCEL  = ACTION_BASE + ".action.CANCEL";
		
	private static final String ACTION_BROADCAST_BASE 			 = ACTION_BASE + ".broadcast";   
	private static final String ACTION_PLAYLIST_LOADED	 		 = ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED	 	 = ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED 	 	 = ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED	 		 = ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";
	private static final String ACTION_ERROR			 		 = ACTION_BROADCAST_BASE + ".ERROR";
		
	/**
	 * This base differs from ACTION_BASE, so extra keys do not start with getActionPrefix().
	 */
	private static final String EXTRA_DATA_BASE 				   = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra";	
	private static final String EXTRA_FILENAME					   = EXTRA_DATA_BASE + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			   = EXTRA_DATA_BASE + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID 		   		   = EXTRA_DATA_BASE + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID 		   	 	   = EXTRA_DATA_BASE + ".FILES_RES_ID";		
	private static final String EXTRA_TITLES_RES_ID 		  	   = EXTRA_DATA_BASE + ".TITLES_RES_ID";		
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	       = EXTRA_DATA_BASE + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 		   = EXTRA_DATA_BASE + ".TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	   	   = EXTRA_DATA_BASE + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 		   	   	   	   = EXTRA_DATA_BASE + ".STATUS";
	/**
	 * The status is stored under the key STATUS in a preferences file named after the action base.
	 */
	private static final String PREFS_NAME 					   	   = ACTION_BASE;
	private static final String STATUS						   	   = "STATUS";
	
	/**
	 * Receivers can match every request and broadcast action by this prefix.
	 */
	public static String getActionPrefix() {
		return Podcast24931_PlaylistManager.ACTION_BASE + ".";
	}
	
    public Podcast24931_PlaylistManager() {
        super("Podcast24931_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so an in-progress write is not
		// abandoned when the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The CANCEL intent is still passed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null) && Podcast24931_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;	
			
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expandTask != null) {
				expandTask.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
    	if (intent != null) {
			
			final String action = intent.getAction();
			
			if (Podcast24931_PlaylistManager.ACTION_LOAD.equals(action)) { 
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME);
				
				//maxAgeMillisecs == 0 means don't check playlist age
				final long maxAgeMillisecs = intent.getLongExtra(Podcast24931_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)((1000 * 60 * 60 * 24) * 1));
				
				if (filename != null && !(("").equals(filename))) {
					final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loadPlaylist returns because a CANCEL can arrive while the
					// load is running.
					if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
					
						if (pl != null) {
							if (pl != null) {
								Intent broadCastIntent = new Intent();
								broadCastIntent.setAction(Podcast24931_PlaylistManager.ACTION_PLAYLIST_LOADED);
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers calling getCurrentPlaylist()
								// see this playlist.
								lastPlaylist = pl;
								broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME, filename);
								broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_PLAYLIST_ID , pl.id);
								broadcastManager.sendBroadcast(broadCastIntent);
							}
						} else {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(Podcast24931_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND as set by loadPlaylist.
							broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_STATUS, status.name());
							broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadCastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Podcast24931_PlaylistManager.ACTION_EXPAND.equals(action)) { 
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without
				// one it reports ERROR_EXPANDING with no id.
				final Playlist pl = lastPlaylist;
				
				if (pl != null) {
					final String id = pl.id;
					
					// Each id must be supplied, because the default 0 is not a valid resource and
					// getStringArray would throw Resources.NotFoundException.
					final int files_res_id  = intent.getIntExtra(Podcast24931_PlaylistManager.EXTRA_FILES_RES_ID , 0);
					final int titles_res_id = intent.getIntExtra(Podcast24931_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int desc_res_id   = intent.getIntExtra(Podcast24931_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int type_res_id   = intent.getIntExtra(Podcast24931_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName 	= intent.getStringExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME);
					
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called, and it then reports ERROR_SAVING.
					final boolean saveAfterExpansion = !(("").equals(fileName)) && 
						intent.getBooleanExtra(Podcast24931_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPl = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, pl.id);
						
					} else if (pl != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes only the id and title; author, description and
							// image URL are copied onto it below.
							expandTask = new Playlist.PlaylistExpander(pl.id, pl.title);
							
							if (expandTask != null) {
								final String[] expandedFiles        	= res.getStringArray(files_res_id);
								final String[] expandedTitles       	= res.getStringArray(titles_res_id);
								final String[] expandedDescriptions 	= res.getStringArray(desc_res_id);
								final String[] expandedTypes 			= res.getStringArray(type_res_id);
								
								final Playlist.PlaylistExpander expander = expandTask;
								expander.author = pl.author;
								expander.description = pl.description;
								expander.imageUrl = pl.imageUrl;
								expandedPl = expander.expand(expandedFiles, expandedTitles, 
										expandedDescriptions, expandedTypes).build();
							}
						}
					} 
					
					// Checked after expand returns because a CANCEL can arrive during expansion.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, id);
					} else if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before lastPlaylist is replaced and before the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPl);
						
						if (expandedPl != null) {
							final Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(Podcast24931_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, as in the load branch, so receivers see the
							// expanded playlist.
							lastPlaylist = expandedPl;
							broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_PLAYLIST_ID , expandedPl.id);
							broadcastManager.sendBroadcast(broadCastIntent);
						}
						
						if (saveAfterExpansion) {
							savePlaylist(expandedPl, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			} else if (Podcast24931_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid; otherwise it
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = lastPlaylist; 
				final String filename = intent.getStringExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(pl, filename);
					
			} else if (Podcast24931_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
    }
    
    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IOException,
     * and the status records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long streamExpiryMillisecs) 
    {
    	Playlist playlist = null;
    	fileTask = new Playlist.PlaylistLoader();
    	
    	if (fileTask != null) {
    		try {
    			// The time is captured before the load, so the age is measured from the moment of
    			// the request.
    			final long now = System.currentTimeMillis();
    			fileTask.load(this, filename);
				
    			if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
    				// Example: with now = 100,000,000, a timestamp of 10,000,000 and a limit of
    				// 86,400,000, the age is 90,000,000, which is over the limit, so the playlist
    				// is STALE. A negative age, meaning a timestamp in the future, is also treated
    				// as stale.
    				final long expiryMillisecs = now - fileTask.timestamp;
					
    				if (streamExpiryMillisecs > 0 && (expiryMillisecs < 0 || expiryMillisecs > streamExpiryMillisecs)) {
    					setStatus(PlaylistStatus.STALE);
    					return playlist;
    				}
    				
    				playlist = fileTask.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				
    				// AudioService is notified here, before onHandleIntent stores the playlist in
    				// lastPlaylist and sends the broadcast.
    				AudioService.onPlaylistLoaded(playlist);
    			} 
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
		return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException on a string
     * that is not a constant name, but writeStatus only stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
		final SharedPreferences settings = cw.getSharedPreferences(Podcast24931_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status =  PlaylistStatus.UNKNOWN;
		
		if (settings != null && settings.contains(Podcast24931_PlaylistManager.STATUS)) {
			status =  PlaylistStatus.valueOf(settings.getString(Podcast24931_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
    
    /**
     * Carries the current status so receivers can tell a cancellation from an error, plus
     * whichever of the filename and playlist id are known.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(Podcast24931_PlaylistManager.ACTION_ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadCastIntent);
	}
		
	private void broadcastSaved(String filename) {
		final Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(Podcast24931_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadCastIntent);
	}

	/**
	 * Uses commit rather than apply, so the write is done synchronously before the worker
	 * continues, and readers checking soon after see the new status.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		
		final SharedPreferences settings = getSharedPreferences(Podcast24931_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
		
			if (editor != null) {
				editor.putString(key, status.name());
		
				editor.commit();
			}
		}
	}
		
	/**
	 * Every status change goes through here, keeping the in-memory field and the stored preference
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(Podcast24931_PlaylistManager.STATUS, this.status);
	}
    	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
    }
	
    static void setCurrentPlaylist(Playlist pl) {
    	lastPlaylist = pl;
    }
    
    /**
     * These helpers read the stored status, not the instance field, so they work from any
     * ContextWrapper whether or not the service is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    /**
   	 * Saves a Playlist object to a file.
   	 * @param pl The Playlist object being saved.
   	 * @param filename The name of the file being created.
   	 */
   	private void savePlaylist(Playlist pl, String filename) {
   		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   		// broadcast.
   		if (pl != null && filename != null && !(("").equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		// Saving also runs through fileTask, and the SAVING status keeps onDestroy from
    		// cancelling this loader.
    		fileTask = new Playlist.PlaylistLoader(pl);
    		
    		if (fileTask == null) {
    			return ;
    		}
    		
    		try {
       			fileTask.save(this, filename);  
        		setStatus(PlaylistStatus.SAVED);
        		broadcastSaved(filename);
        		return;
        	} catch (IOException e) {
        		e.printStackTrace();
       		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Podcast24931_PlaylistManager.ACTION_LOAD, null, context, Podcast24931_PlaylistManager.class);
		intent.putExtra(Podcast24931_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast24931_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
}
