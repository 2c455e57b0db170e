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
 * Handles tasks related to playlists using a worker thread:
 * - load playlist from storage
 * - expand playlist using string array resources
 * - save playlist to storage
 * - broadcast playlist loaded / load playlist error / save playlist error: interested 
 *   classes must register broadcast receivers
 * - cancel loading/expanding: (NOTE: saving cannot be cancelled)     
 */
public class Podcast24855_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read from onStartCommand() and onDestroy() on the main
	 * thread, so every field here must stay volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returned by getActionPrefix(). Receivers must match these exact action and extra strings.
	 */
	private static final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.";
	private static final String ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.action.";
	private static final String EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	private static final String BROADCAST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD    = ACTION + "LOAD";    // filename, max age
	private static final String ACTION_EXPAND  = ACTION + "EXPAND";  // files_res_id, titles_res_id, descriptions_res_id, track_types_res_id
	private static final String ACTION_CANCEL  = ACTION + "CANCEL";  // no params
	private static final String ACTION_SAVE    = ACTION + "SAVE";    // filename
	
	private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST + "PLAYLIST_LOADED";     // playlist_id
	private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST + "PLAYLIST_SAVED";      // filename 
	private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST + "PLAYLIST_EXPANDED";   // playlist_id
	private static final String BROADCAST_ERROR               = BROADCAST + "ERROR";               // status
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED"; // filename
	
	/**
	 * EXTRA is a different prefix from ACTION and BROADCAST, so build extra keys only from these
	 * constants.
	 */
	private static final String EXTRA_FILENAME            = EXTRA + "FILENAME";            // both directions
	private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA + "MAX_AGE_MILLISECS";   // from activity to worker
	private static final String EXTRA_STATUS              = EXTRA + "STATUS";              // from worker to broadcast receiver
	private static final String EXTRA_PLAYLIST_ID         = EXTRA + "PLAYLIST_ID";         // from worker to broadcast receiver
	private static final String EXTRA_FILES_RES_ID        = EXTRA + "FILES_RES_ID";        // from activity to worker
	private static final String EXTRA_TITLES_RES_ID       = EXTRA + "TITLES_RES_ID";       // from activity to worker
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID"; // from activity to worker
	private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA + "TRACK_TYPES_RES_ID";  // from activity to worker
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING"; // from activity to worker
	
	/**
	 * Status is stored in preferences so the static readers can query it without a service
	 * instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// shared playlist, set after loading or expanding
	private static Playlist sharedPlaylist; 

	public Podcast24855_PlaylistManager() {
		super("Podcast24855_PlaylistManager");
	}
	
	/**
	 * Creates intent to load Playlist 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast24855_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist(), so this intent accepts a saved playlist
        // of any age instead of the one-day default.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Retrieves action prefix from activities
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * Attempts to load Playlist from the given file and returns it
	 * 
	 * @param filename
	 * @param max_age_millisecs
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
	
		// Returns null when cancelled, failed, stale, missing or unreadable. Only the stale,
		// missing and unreadable cases change the status here.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			
			try {
				
				Context context = this;
				
				// Taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
	    		playlistLoader.load(context, filename);
	    		
	    		// Cancel or failure leaves the status as the caller set it. onHandleIntent()
	    		// reports the outcome.
	    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	    			
	    			// don't send broadcast if cancelled
	    			return playlist;
	    			
	    		} else {
	
		    		// playlist loaded: check its age
		    		long age_millisecs =  now - playlistLoader.timestamp;
	
		    		// Zero or negative means any age is accepted. With 86400000 and a file saved
		    		// 25 hours ago, the age is 90000000, so it is STALE. A negative age (saved in
		    		// the future) is also STALE.
		    		if (max_age_millisecs > 0) {
					    
			    		if (age_millisecs < 0 || age_millisecs > max_age_millisecs) {
			    			
			    			// too old
			    			setStatus(PlaylistStatus.STALE);
			    			return playlist;
			    			
			    		}
		    		}
					
			    	// Only built after the age check, so a stale playlist is never built or handed
			    	// to AudioService.
			    	playlist = playlistLoader.getPlaylist(context);
			    	setStatus(PlaylistStatus.FRESH);
		    		
		    		// success
		    		AudioService.onPlaylistLoaded(playlist);
				}
	    		
			} catch (FileNotFoundException e) {
				
				// no saved playlist found
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads current status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	
		SharedPreferences pref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF_KEY)) {
			// valueOf() throws for a stored name that is no longer an enum constant, so renaming
			// PlaylistStatus values breaks previously saved status.
			result = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Notifies that the playlist was saved 
	 *  
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * Notifies that there was an error: current status or requested playlist
	 * are passed back
	 *  
	 * @param filename
	 * @param playlist_id
	 */
	private void broadcastError(String filename, String playlist_id) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus() before broadcastError().
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * Persists status using preferences
	 */
	private void saveStatus(String status_pref_key, PlaylistStatus status) {
		
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(status_pref_key, status.name());
				// commit() writes synchronously, so isLoading() and the others see the new status
				// as soon as setStatus() returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets shared playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to the given file
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field, so onDestroy() sees this loader. The SAVING status keeps onDestroy()
		// from cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader != null) {
			try {
				Context context = this;
				playlistLoader.save(context, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
					
		}
		
	}
	
	/**
	 * Sets current status and persists to preference
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}
	
	/**
	 * Returns shared playlist
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns true if status is expanding otherwise false
	 * 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// EXPANDING counts as both loading and saving, because an expand request may end with a
		// save.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if status is loading or expanding otherwise false
	 * 
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if status is saving or expanding otherwise false
	 * 
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// saving doesn't accept cancellations
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// stop loader
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// stop expanding
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist;
		
		if (intent != null) {

			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default max age one day (in millisecs)
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, max_age_millisecs);
				// Checked even after a successful load, so a cancel that arrives during loading
				// discards the result with CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a shared playlist set earlier by a load or expand broadcast.
				Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = current.id;
				
				// Callers must pass all four resource ids. Zero is only the absent-extra default.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still saves, and
				// savePlaylist() then reports ERROR_SAVING.
				boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				playlist = null;
				if (cancelled) {
					// playlist not expanded, is cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, current.id);
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the current id and title, so the expanded playlist
						// keeps the same id as playlist_id.
						playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = res.getStringArray(descriptions_res_id);
							String[] track_types = res.getStringArray(track_types_res_id);
							Playlist.PlaylistExpander playlist_expander = playlistExpander;
							playlist_expander.author = current.author;
							playlist_expander.description = current.description;
							playlist_expander.category = current.category;
							playlist_expander.imageUrl = current.imageUrl;
							playlist = playlist_expander.expand(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Cancellation is checked first, so a playlist built before the cancel took effect
				// is not broadcast.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// pass the playlist to the audio service
    				AudioService.onPlaylistExpanded(playlist);
					// Sets the shared playlist before broadcasting, so receivers calling
					// getCurrentPlaylist() get the expanded one.
					broadcastPlaylistExpanded(playlist);
					// On success or failure, the save status replaces EXPANDED.
					if (save_after_expanding) {
						// will update status when done
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlist_id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null shared playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist().
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Notifies than Playlist was loaded
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// broadcast BROADCAST_PLAYLIST_LOADED; playlist_id
	
    	if (playlist != null) {
    		
    		Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// setup reference to loaded playlist
	    	setCurrentPlaylist(playlist);
	    	intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			broadcastManager.sendBroadcast(intent);
    	
    	}
	}
	
	/**
	 * Notifies than Playlist loading failed
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		// broadcast BROADCAST_PLAYLIST_NOT_LOADED; 
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	
	}
	
	/**
	 * Notified playlist was expanded
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// broadcast BROADCAST_PLAYLIST_EXPANDED; playlist_id

    	if (playlist != null) {
	    	Intent intent = new Intent();
	    	
	    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// setup reference to expanded playlist
	    	setCurrentPlaylist(playlist);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
			broadcastManager.sendBroadcast(intent);
    	}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// cancel loader or expander here because onHandleIntent() doesn't run until current job is complete
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent() may be busy on the worker. The flag
			// is never cleared in this instance.
			cancelled = true; // cancel flag must be volatile
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
			
		}
		// The cancel intent is still queued and reaches onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
