/*
 * Runs as an IntentService that loads a playlist from a named file, builds an expanded playlist
 * from four string-array resources, and saves a playlist, reporting each outcome through local
 * broadcasts. Requests run one at a time on the service's worker thread, and the latest playlist
 * is kept in a static field that lasts between requests, so an expand or save works on whatever an
 * earlier load, expand or setCurrentPlaylist left there. Each status change is also written to
 * SharedPreferences, so the static query helpers work without a service instance. Cancel requests
 * are handled in onStartCommand rather than in the work queue, so they can reach a loader or
 * expander that is already running.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24853_PlaylistManager  extends IntentService {
	/**
	 * Ends with a dot so that action and broadcast names can be built by appending to it.
	 */
	public static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID"; 
    public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID"; 
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
    public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	public static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Drops the trailing dot of ACTION_PREFIX to name the preferences file that holds the
	 * persisted status.
	 */
	public static final String PLAYLIST_METADATA_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String PLAYLIST_METADATA_PREF__STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance and is read by callers through
	 * getCurrentPlaylist; load and expand replace it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields rather than locals so that a cancel in onStartCommand or onDestroy can reach
     * the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; load and expand check it to report a cancellation instead of a
     * result.
     */
    private volatile boolean cancelRequested = false;

    public Podcast24853_PlaylistManager() {
        super("Podcast24853_PlaylistManager");
    }
    
	/**
	 * These helpers read the persisted status instead of the instance field, so any component can
	 * query it with just a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_METADATA_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_METADATA_PREF__STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_METADATA_PREF__STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PLAYLIST_METADATA_PREF__STATUS, status);
	}
	
	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_METADATA_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(Podcast24853_PlaylistManager.ACTION_LOAD, null, context, Podcast24853_PlaylistManager.class);
		loadPlaylistIntent.putExtra(Podcast24853_PlaylistManager.EXTRA_FILENAME, filename);
    	loadPlaylistIntent.putExtra(Podcast24853_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadPlaylistIntent;
    }
	
    /**
     * @return the prefix of this class's actions. Add some text on the end to get an action name.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// broadcast our results through a LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // tell the loader and expander to stop
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        	}
        }
        
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
	}
	
	/** Handles load, expand and save requests. */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// zero or less accepts a playlist of any age
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked after the load returns, so a cancel that arrives
	                // mid-load yields CANCELLED_LOADING and an ERROR broadcast even if a playlist
	                // was read.
	                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else {
	                	if (playlist != null) {
	                		Intent loadedIntent = new Intent();
	                		loadedIntent.setAction(PLAYLIST_LOADED);
	                		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Stored before the broadcast is sent so that receivers calling
	                		// getCurrentPlaylist see the new playlist.
	                		sharedPlaylist = playlist;
	                		loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(loadedIntent);
	                	} else {
	                		Intent notLoadedIntent = new Intent();
	                		notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
	                		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
	                		// ERROR_LOADING, or still LOADING when the loader reports failure.
	                		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                		broadcastManager.sendBroadcast(notLoadedIntent);
	                	}
	                }
				} else {
            		// Reached when the filename extra is null or empty.
            		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already set by an earlier load or setCurrentPlaylist;
				// if there is none, the else branch reports ERROR_EXPANDING with neither a
				// filename nor an id.
				Playlist inputPlaylist = sharedPlaylist;
				
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each missing resource-id extra defaults to 0, which getStringArray cannot
					// resolve, and then it throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelRequested) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, inputPlaylist.id);
					} else {					
						Resources resources = getResources(); 
						if (resources != null) {
							// Assigned to the field before expand runs so that a concurrent cancel
							// can call cancel() on it.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (expander != null) {						
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
			
								// The input playlist's metadata is copied onto the expander so
								// that the built playlist carries it over.
								expander.description = inputPlaylist.description;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.author = inputPlaylist.author;
								expander.category = inputPlaylist.category;
								expandedPlaylist =  expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancellation takes precedence over a playlist that was fully built.
					if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService is told about the new playlist before the shared field is
	        			// replaced and the EXPANDED broadcast goes out.
	        			AudioService.onPlaylistExpanded(expandedPlaylist);
	        			Intent expandedIntent = new Intent();
	        			expandedIntent.setAction(PLAYLIST_EXPANDED);
	        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			sharedPlaylist = expandedPlaylist;
	        			expandedIntent.putExtra(Podcast24853_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        			broadcastManager.sendBroadcast(expandedIntent);
		        		if (saveAfterExpansion) {	        			
							// Runs on the same worker thread after the EXPANDED broadcast, moving
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
		        		}    				
					} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
					}
				} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist; if it is null or the filename is missing or
				// empty, the result is ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
	 * at once instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
                // immediately set this to prevent anything else happening
				cancelRequested = true;
                
                // tell the loader and expander to stop
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed to super, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast24853_PlaylistManager.sharedPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Creates a new loader around the playlist and stores it in the loader field; a null playlist,
	 * a null or empty filename, or an IOException from save all fall through to ERROR_SAVING and
	 * an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	
	    	try {
	    		loader.save(this, filename);
	    		
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
        }
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Loads a playlist from a file. If the age of the loaded playlist is more than maxAgeMillis, 
	 * it is considered stale and not used.
	 * @param filename name of a file (without file path) containing a representation of the files making up a playlist.
	 * @param maxAgeMillis the maximum age in milliseconds that a playlist can be if it is going to be loaded
	 * @return the loaded Playlist or null if unsuccessful 
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stored in the field so that a cancel can set its state while load runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return null;
    	}
    	
    	Playlist playlist = null;		    	
    	try {
    		// The time is taken before loading, so the age is measured from when the request
    		// started.
    		long currentTimeMillis = System.currentTimeMillis();
    		loader.load(this, filename);
    		if (loader.isCancelled() || loader.hasFailed()) {
    			return null;
    		} else {
                long age = currentTimeMillis - loader.timestamp;
                // For example, a file written 90,000,000 ms ago with the one-day default of
                // 86,400,000 ms fails this test and is marked STALE. A timestamp in the future
                // gives a negative age, which is rejected unless maxAgeMillis is zero or less.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                	playlist = loader.getPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                	// The status is set to FRESH and AudioService is notified here; onHandleIntent
                	// then stores the playlist and broadcasts PLAYLIST_LOADED.
                	AudioService.onPlaylistLoaded(playlist);
                	return playlist;
                }
                setStatus(PlaylistStatus.STALE);
    		}
    		
    		return null;
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return null;
	}

}
