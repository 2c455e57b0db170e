package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel is handled in onStartCommand. The status is persisted so that readStatus can report it,
 * and the current playlist lives in a static field shared across service instances.
 */
public class Podcast24771_PlaylistManager extends IntentService
{

	/**
	 * Returns the common prefix of the actions handled and broadcast by this service.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast action is built from this prefix, so changing it changes them
		// all, and senders and receivers must agree. The extra names use a separate prefix that
		// does not come from this one.
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.";
	}
	
	/**
	 * Intent action for loading a Playlist from a serialised Playlist file.
	 */
    private static final String ACTION_LOAD = Podcast24771_PlaylistManager.getActionPrefix() +
                                              "action.LOAD";
    
	/**
	 * Intent action for expanding the current Playlist into a full Playlist.
	 */
    private static final String ACTION_EXPAND = Podcast24771_PlaylistManager.getActionPrefix() +
                                                "action.EXPAND";
    
	/**
	 * Intent action for saving the current Playlist.
	 */
    private static final String ACTION_SAVE = Podcast24771_PlaylistManager.getActionPrefix() +
                                              "action.SAVE";
    
	/**
	 * Intent action for cancelling the current load-or-expand operation.
	 */
    private static final String ACTION_CANCEL = Podcast24771_PlaylistManager.getActionPrefix() +
                                                "action.CANCEL";

    /**
     * Extra for ACTION_LOAD and ACTION_SAVE: file from which to load, or to which to save, the serialised Playlist.
     */
    static final String EXTRA_PARAM_FILENAME =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    
    /**
     * Extra for ACTION_LOAD: maximum allowable age of serialised file, in milliseconds.
     */
    static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Extra for ACTION_EXPAND: Android resource-id of a string-array containing the list of 
     * all tracks in the playlist.
     */
    static final String EXTRA_PARAM_FILES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra for ACTION_EXPAND: Android resource-id of a string-array containing the list of 
     * title strings.
     */
    static final String EXTRA_PARAM_TITLES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra for ACTION_EXPAND: Android resource-id of a string-array containing a description for
     * each track.
     */
    static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra for ACTION_EXPAND: Android resource-id of a string-array containing a track type
     * for each track.
     */
    static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra for ACTION_EXPAND: set to true if the expanded playlist should be saved as soon as
     * expansion has been completed.
     */
    static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    /**
     * Intent action for broadcast after successfully saving a playlist.
     */
    public static final String BC_ACTION_PLAYLIST_SAVED =
        Podcast24771_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
	/**
	 * Intent action for broadcast after successfully loading a playlist.
	 */
    public static final String BC_ACTION_PLAYLIST_LOADED =
        Podcast24771_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
	/**
	 * Intent action for broadcast after successfully expanding a playlist.
	 */
    public static final String BC_ACTION_PLAYLIST_EXPANDED =
        Podcast24771_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
	/**
	 * Intent action for broadcast on failure to load a serialised Playlist.
	 */
    public static final String BC_ACTION_PLAYLIST_NOT_LOADED =
        Podcast24771_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
	/**
	 * Intent action for broadcast on failure to load, expand or save a Playlist.
	 */
    public static final String BC_ACTION_ERROR =
        Podcast24771_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra for broadcasts: playlist status.
     */
    public static final String BC_EXTRA_PARAM_STATUS =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    
    /**
     * Extra for broadcasts: filename of loaded/not-loaded playlist.
     */
    public static final String BC_EXTRA_PARAM_FILENAME =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    
    /**
     * Extra for broadcasts: ID of loaded/saved/expanded playlist.
     */
    public static final String BC_EXTRA_PARAM_PLAYLIST_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Replaced for every load and every save. It is volatile so that onStartCommand, on the main
	 * thread, sees the loader that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Holds the value from the last setStatus call, and that value is what broadcasts report.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static so that it outlives each service instance. Load, expand and the static accessors all
     * read or replace it.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Builds an intent that starts this service to load a serialised Playlist from a file,
	 * without checking the age of the file.
     * If the service is already performing a task this action will be queued.
     * <p/>
	 * If the file is found and loaded successfully, the loaded Playlist
	 * replaces any previously loaded playlist and a broadcast intent 
	 * BC_ACTION_PLAYLIST_LOADED is sent. 
	 * <p/>
	 * If the file cannot be found or loaded, a broadcast BC_ACTION_PLAYLIST_NOT_LOADED is sent.
	 * 
	 * @param context a Context in which to load resources
	 * @param filename filename of the serialised playlist to load
     */
	static Intent createLoadIntent(Context context, String filename) {

		final Intent intent = new Intent(
				Podcast24771_PlaylistManager.ACTION_LOAD, null, context, Podcast24771_PlaylistManager.class);

		intent.putExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist (maxAgeMs <= 0).
		intent.putExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_MAX_AGE_MILLISECS, (long) 0);
	    return intent;
	    
	}

	/**
	 * Reads persisted processing status, to get status of last load, expand or save.
	 * 
	 * @param context the context in which the status was originally persisted
	 * @return the last status persisted by PlaylistManager
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {

		// Returned when no status has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		// access PlaylistManager shared preferences to get last status
		final SharedPreferences prefs = context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager", Context.MODE_PRIVATE);
		// The preference file name and the "STATUS" key must match those in setStatus.
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
	
		return status;
	}
	
	/**
	 * @return the current Playlist, as last loaded, expanded or set
	 */
    static Playlist getCurrentPlaylist() {
		return Podcast24771_PlaylistManager.currentPlaylist;
	}

    /**
     * Sets the current Playlist.
     * 
     * @param playlist the new current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Podcast24771_PlaylistManager.currentPlaylist = playlist;
    }
    
	/**
	 * Returns true if this service is currently expanding a playlist.
	 * 
	 * @param context a Context in which to load resources
	 * @return true if service is currently expanding a playlist 
	 */
    static boolean isExpanding(android.content.ContextWrapper context) {
    	// This reflects the last persisted status, not whether a worker thread is running right
    	// now.
    	PlaylistStatus status = Podcast24771_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Returns true if this service is currently loading or expanding a playlist.
	 * 
	 * @param context a Context in which to load resources
	 * @return true if service is currently loading a playlist 
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = Podcast24771_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * Returns true if this service is currently saving or expanding a playlist.
     * 
     * @param context a Context in which to load resources
     * @return true if service is currently saving or expanding a playlist
     */
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = Podcast24771_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Podcast24771_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast24771_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;
	}

    @Override
    public void onCreate()
    {
    	super.onCreate();
		// Every broadcast is sent from onHandleIntent, which only runs after onCreate has set
		// this.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() 
    {
    	// While saving, this.loader is the saving loader, so it is left alone and only a pending
    	// or running load is marked cancelled.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}   	
    	}
    	if (this.expander != null) {
    		if ((this.expander.isPending() || this.expander.isRunning())) {
    			this.expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) 
	{

		// A null intent is ignored.
		if (intent != null) {
	
			final String action = intent.getAction();
	
			if (Podcast24771_PlaylistManager.ACTION_LOAD.equals(action)) {
				
				// Set before the extras are read, so isLoadingOrExpanding is true for the whole
				// load.
				this.setStatus(PlaylistStatus.LOADING);

				// get intent parameters to load file...
				final String filename = intent.getStringExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_FILENAME);
				// When the extra is absent, the max age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMs = intent.getLongExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000);
		
				// A null or empty filename gives ERROR_LOADING, and the error broadcast then
				// carries no filename.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMs);
					
					// if cancelled, broadcast an error to avoid replacing the current playlist
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) 
							           || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
		        	}
					else if (playlist != null) {
						// broadcast that the playlist loaded successfully
						if (playlist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(Podcast24771_PlaylistManager.BC_ACTION_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Podcast24771_PlaylistManager.currentPlaylist = playlist;
							outIntent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_FILENAME, filename);
							outIntent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(outIntent);
						}
					}
					else {
						// broadcast that the playlist either did not load or was out of date
						final Intent outIntent = new Intent();
						outIntent.setAction(Podcast24771_PlaylistManager.BC_ACTION_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING when
						// the loader failed or was cancelled without throwing.
						outIntent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_STATUS, this.status.name());
						outIntent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_FILENAME, filename);
						this.broadcaster.sendBroadcast(outIntent);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
		        
			} else if (Podcast24771_PlaylistManager.ACTION_EXPAND.equals(action)) {

				// Set first, so isExpanding is true even when there is no current playlist.
				this.setStatus(PlaylistStatus.EXPANDING);

				// Kept in a local so that a concurrent setCurrentPlaylist cannot change what this
				// run expands.
				final Playlist currentRawPlaylist = Podcast24771_PlaylistManager.currentPlaylist;
				if (currentRawPlaylist != null) {
					final String id = currentRawPlaylist.id;
					
					// get intent parameters to load playlist resources...
					final int trackIdentifiers = 
						intent.getIntExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_FILES_RES_ID, 0);
					// An absent id extra gives 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int titleStrings = 
						intent.getIntExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descriptions = 
						intent.getIntExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = 
						intent.getIntExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
		
					// get the filename for saving expanded playlist...
					final String expandedFilename = 
						intent.getStringExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_FILENAME);
	    		
					// only save expanded playlist if requested
					final boolean saveAfterExpanding = 
							!"".equals(expandedFilename) &&
						    intent.getBooleanExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
	    			
					// if cancelled before we even started nothing will be expanded
					Playlist playlist = null;
					
	    			if (this.cancelled) {
			        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, currentRawPlaylist.id);
					}
					else if (currentRawPlaylist != null) {
						
						final Resources resources = this.getResources();
						if (resources != null) {
							
							// Stored in the field before expandTrackList runs, so a cancel
							// arriving meanwhile can reach this expander.
							this.expander =
								new Playlist.PlaylistExpander(currentRawPlaylist.id, currentRawPlaylist.title);
							if (this.expander != null) {
						    
								// The expander receives the raw playlist's metadata, settings,
								// properties and options as the same object references.
								
							    // expand the playlist into full track list...
								playlist = this.expander.
										    expand(
										    	resources.getStringArray(trackIdentifiers), 
										    	resources.getStringArray(titleStrings), 
										    	resources.getStringArray(descriptions), 
										    	resources.getStringArray(trackTypes)).
										    build();
							}
						}
					}

					// if expansion was cancelled, broadcast an error to avoid replacing the
					// current playlist
					if (this.expander != null && this.expander.isCancelled()) {
						
			        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else if (playlist != null) {
			        	this.setStatus(PlaylistStatus.EXPANDED); 
						// AudioService is given the expanded playlist, which replaces
						// currentPlaylist only below.
						AudioService.onPlaylistExpanded(playlist);
						// broadcast that the playlist expanded successfully
						if (playlist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(Podcast24771_PlaylistManager.BC_ACTION_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast24771_PlaylistManager.currentPlaylist = playlist;
							outIntent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_PLAYLIST_ID, 
									playlist.id);
							this.broadcaster.sendBroadcast(outIntent);
						}
						// This is true for a null filename when the flag is set, and savePlaylist
						// then reports ERROR_SAVING. Saving always follows the EXPANDED broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, expandedFilename);
						}
					}
					else {
			        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
				else {
					// With no current playlist, the error carries neither a filename nor a
					// playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
		        
			} else if (Podcast24771_PlaylistManager.ACTION_SAVE.equals(action)) {

				// Set before the checks, so isSavingOrExpanding is true throughout. Whatever is
				// current, raw or expanded, is saved.
				this.setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Podcast24771_PlaylistManager.currentPlaylist;

				// a missing playlist or filename is reported as an error when saving
				final String filename = intent.getStringExtra(Podcast24771_PlaylistManager.EXTRA_PARAM_FILENAME);
		        
				this.savePlaylist(playlist, filename);
		        
			} else if (Podcast24771_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}	
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// A cancel intent is handled here, on the calling thread, so that it takes effect
    	// while a load or expand is still running on the worker thread.

        if (intent != null) {
        	if (Podcast24771_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {

        		// Volatile, so the worker thread sees it when its current load or expand returns.
        		this.cancelled = true;
        		
        		// cancel loading and expanding
            	if (this.loader != null) {
        			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
        		
    			// stopSelf with no id ends the service even while intents are queued.
    			// IntentService drops those queued intents when it is destroyed.
    			this.stopSelf();
        	}
        }

        // The cancel intent is still queued here and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found, or hits an
	 * IOException. Only the stale, not-found and IOException cases change the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {

		Playlist playlist = null;
		
		// A new loader is created and stored in the field before load, so a cancel can reach it.
		this.loader = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader loader = this.loader;
		
    	if (loader != null) {
    		
    		try {
    			
    			// Taken before loading, so time spent loading does not count toward the age.
    			// Example: a timestamp 1000 ms before start gives an age of 1000, which is fresh
    			// under 86400000. A timestamp 90000000 ms before start is stale.
    			final long start = System.currentTimeMillis();
    	        long expiry = 0;
    	        
    			// load 'sparse' playlist (i.e. playlist with lists of files rather than of Tracks)
    			loader.load(this, filename);

    			// if the loader has been cancelled or has failed, the saved date is not checked
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	    	        expiry = start - loader.timestamp;

					// check that the serialised playlist isn't too out of date
					// (a negative age results from a serialised date in the future, so it is
					// treated as out of date)
					if (maxAgeMs <= 0 || (expiry >= 0 && expiry <= maxAgeMs)) {
			        	
		    			// AudioService receives the sparse playlist that was just built.
		    			playlist = loader.getPlaylist(this);

		            	this.setStatus(PlaylistStatus.FRESH);
		                
		    			AudioService.onPlaylistLoaded(playlist);

					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
		        }
    			
    	    }
    	    catch (FileNotFoundException e1) {
    	    	// This catch must come before the IOException catch because FileNotFoundException
    	    	// is a subclass of IOException.
    	    	this.setStatus(PlaylistStatus.NOT_FOUND);
    	    }
    	    catch (IOException e) {
    	    	e.printStackTrace();
    	    	this.setStatus(PlaylistStatus.ERROR_LOADING); 
    	    }
    	}        
		return playlist;
	}
	
	/**
	 * Always ends either with SAVED and a saved broadcast, or with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			
			this.setStatus(PlaylistStatus.SAVING);
			
			// This replaces this.loader, and the SAVING status is what stops onDestroy from
			// marking it cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
	    	if (this.loader != null) {
	    		try {
	    			this.loader.save(this, filename);

	            	this.setStatus(PlaylistStatus.SAVED);
	            	
	                this.broadcastPlaylistSaved(filename);
	        	    
	    	    }
	        	catch (IOException e) {
	    	    	
		    	   	e.printStackTrace();

		    	   	this.setStatus(PlaylistStatus.ERROR_SAVING); 
					this.broadcastError(filename, null);
	        	}
	    	}
		}		
	}
	
    /**
     * commit writes synchronously, so the status is on disk before any broadcast that follows, and
     * receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus status) {

    	// set the current status...
        this.status = status;
        
    	// persist processing status, so it can be read by readStatus...
		final SharedPreferences prefs = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
        }
        
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	
        final Intent intent = new Intent();
		intent.setAction(Podcast24771_PlaylistManager.BC_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String failedFile, String playlistId) {

    	final Intent intent = new Intent();
		intent.setAction(Podcast24771_PlaylistManager.BC_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the broadcast reports that failure.
		intent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_STATUS, this.status.name());
		if (failedFile != null) {
			intent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_FILENAME, failedFile);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast24771_PlaylistManager.BC_EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
    }    
}
