/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts, while recording a PlaylistStatus in shared
 * preferences that readStatus and the is... helpers can query from any context. A LOAD reads a
 * named file through Playlist.PlaylistLoader, treats it as stale when it is too old, and on
 * success stores it as the static current playlist. An EXPAND builds a fuller playlist from that
 * current playlist plus four string-array resources, replaces the current playlist with it and can
 * then save it. A SAVE writes the current playlist to a file, so EXPAND and SAVE depend on an
 * earlier successful LOAD or a setCurrentPlaylist call. A CANCEL is handled on the main thread in
 * onStartCommand, which marks the running loader or expander through volatile fields that the
 * worker checks before it broadcasts.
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

public class Podcast24890_PlaylistManager
		extends
			IntentService {

	// Manage loading, expanding and saving the playlist.

	private static Playlist lastPlaylist;

    static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.action.CANCEL";

	/**
	 * Carries only the filename and playlist id, not the playlist itself; receivers fetch it
	 * through getCurrentPlaylist, which is set before this broadcast is sent.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without a playlist; its EXTRA_STATUS value, such as STALE, NOT_FOUND
	 * or ERROR_LOADING, tells receivers why.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR_LOADING_OR_EXPANDING_OR_SAVING = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    
    static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Zero or negative turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager";
	public static String getPrefix() { return PREFS_NAME + "."; }
	
	/**
	 * setStatus stores the enum constant's name under this key and readStatus parses it back.
	 */
	private static final String STATUS_KEY = "STATUS";
    
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile; it
     * mirrors the last value persisted under STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent; once set,
     * it stays set for this service instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Reused for both loading and saving, because loadPlaylist and savePlaylist each replace it;
     * this is why onDestroy leaves it alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Kept in a field so that a cancel arriving on the main thread can reach the expander that the
     * worker is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Podcast24890_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Podcast24890_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel any loading or expanding that is still running:
    	if (status != PlaylistStatus.SAVING) {
    		// Skipped while saving, so that the loader holding a save in progress is not marked
    		// cancelled.
    		if (loader != null && (loader.isRunning() || loader.isPending()))
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent has no action, so there is nothing to handle.
    	if (intent == null) return;
    	final String action = intent.getAction();
    	String filename;
    	
    	if (ACTION_LOAD.equals(action)) {
    		// The status is persisted before the file is read, so isLoadingOrExpanding reports
    		// true while the load runs.
    		setStatus(PlaylistStatus.LOADING);
    		filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Default maximum age: one day
    		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    		if (filename != null && !"".equals(filename)) {
    			Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
    			
    			// If a cancel was requested at any time before the playlist was sent to the UI, we don't
    			// send it to the UI at all:
    			if (cancelRequested 
    					|| (loader != null && loader.isCancelled()) 
    					|| (expander != null && expander.isCancelled())) {
    				// A cancelled load sends an error broadcast even when pl was read, and pl is
    				// never stored as the current playlist.
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return; // from onHandleIntent()
    			}
    			
    			if (pl != null) {
    				if (pl != null) {
    					final Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					
    					// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
    					// sees the new playlist.
    					setCurrentPlaylist(pl);
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    					
    					
    		            broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			}
    			else {
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
    		}
    		
    	}
    	else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expansion starts from the playlist left by an earlier load; with none, the request
    		// ends in ERROR_EXPANDING.
    		final Playlist pl = getCurrentPlaylist();
    		String playlistId = null;
    		if (pl != null) {
    			playlistId = pl.id;
    			Playlist expandedPlaylist = null;
    			
    			// A missing extra yields 0, and these ids go straight to getStringArray.
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			
    			boolean saveAfterExpanding = false;
    			filename = intent.getStringExtra(EXTRA_FILENAME);
    			// An empty filename turns saving off whatever EXTRA_SAVE_AFTER_EXPANDING says.
    			if (!"".equals(filename))
    				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    			if (cancelRequested) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				if (playlistId != null)
    					broadcastError(null, playlistId);
    				else
    					broadcastError(null, null);
    			}
    			else if (pl != null) {
    				final Resources resources = getResources();
    				if (resources != null) {
    					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
    					if (expander != null) {
    						// Read the track data arrays from the resources and give them to the expander:
    						
    						final String[] ids = resources.getStringArray(filesResId);
    						final String[] titles = resources.getStringArray(titlesResId);
    						final String[] descriptions = resources.getStringArray(descriptionsResId);
    						final String[] trackTypes = resources.getStringArray(trackTypesResId);
    						
    						// Copying these fields from the current playlist carries them over
    						// into the expanded playlist, which otherwise starts from only the id
    						// and title.
    						expander.description = pl.description;
                            expander.author = pl.author;
                            expander.imageUrl = pl.imageUrl;
                            expander.category = pl.category;
    						
    						// expand takes the arrays in files, titles, descriptions, track-types
    						// order, and build() produces the playlist that replaces the current
    						// one below.
    						expandedPlaylist = expander.expand(ids, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			
    			// If a cancel was requested at any time before the playlist was sent to the UI, we don't
    			// send it to the UI at all:
    			if (expander != null && expander.isCancelled()) {
    				// This is checked after expand returns because onStartCommand or onDestroy can
    				// cancel the expander while it runs; in that case the expanded playlist is
    				// discarded.
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				if (playlistId != null)
    					broadcastError(null, playlistId);
    				else
    					broadcastError(null, null);
    				return; // from onHandleIntent()
    			}

    			if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; only then is the current playlist replaced and
                    // the EXPANDED broadcast sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
    					final Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

  					
    					setCurrentPlaylist(expandedPlaylist);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			 					
    		            broadcastManager.sendBroadcast(broadcastIntent);
    				}

                    // Saving comes after the EXPANDED broadcast, and savePlaylist sends its own
                    // SAVED or error broadcast, moving the status through SAVING to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                    	filename = intent.getStringExtra(EXTRA_FILENAME);
                    	
                    	savePlaylist(expandedPlaylist, filename);
                    }
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				if (playlistId != null)
    					broadcastError(null, playlistId);
    				else
    					broadcastError(null, null);
    			}
    		}
    		else {
    			// Reached when there is no current playlist, so playlistId is still null and the
    			// broadcast carries no id.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
    		}
    	}
    	else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		
            // savePlaylist turns a null current playlist or an empty filename into ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    	}
    	
    }

    /**
     * The value is persisted with commit, which writes synchronously, so readStatus in any
     * component sees it once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putPreference(STATUS_KEY, status);
    }
    
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null) {
				
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
               cancelRequested = true;
               if (loader != null)
                  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               if (expander != null)
                  expander.cancel();
               
               stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
	}

	// Broadcast that an error occurred while loading,
    // expanding or saving the playlist. Include in the intent
    // the filename and/or the playlist ID if known:
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_LOADING_OR_EXPANDING_OR_SAVING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Including the current status lets receivers tell which stage failed, for example
        // CANCELLED_LOADING versus ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and the data is
	 * fresh; otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left at LOADING after a cancel or a failure without an exception. Age is measured from a
	 * time taken just before load runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		final Playlist[] pl = new Playlist[1];
		pl[0] = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				long age;
				if (!loader.isCancelled() 
						&& !loader.hasFailed()) {
					age = now - loader.timestamp;
					
					// For example, with a one-day limit of 86,400,000 and a timestamp two days
					// old, age is 172,800,000, so the status becomes STALE; a timestamp in the
					// future gives a negative age and is also STALE. A limit of 0, as from
					// createLoadIntent, skips this check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl[0] = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for a cancel.
						AudioService.onPlaylistLoaded(pl[0]);
					}
				}
			} catch (final FileNotFoundException e2) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to set NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl[0];
	}
	
	/**
	 * Writes through a new PlaylistLoader that wraps pl and replaces the loader field. Success
	 * sets SAVED and broadcasts the filename; a null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		boolean saved = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				saved = true;
				
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the status persisted by setStatus, or returns UNKNOWN if none is stored, so callers
	 * can check the service's progress without holding a reference to it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/**
	 * Called only through setStatus; commit blocks until the value is written.
	 */
	private void putPreference(final String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or expand is in progress, based on the last persisted status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		lastPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; its max age of 0 means the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		           final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24890_PlaylistManager.class);
		           intent.putExtra(EXTRA_FILENAME, filename);
                   intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                   
		           return intent;
	}
}
