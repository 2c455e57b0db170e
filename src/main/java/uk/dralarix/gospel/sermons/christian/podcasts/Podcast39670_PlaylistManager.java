/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and rejects it
 * if it is older than the requested age. EXPAND builds a fuller playlist from four string-array
 * resources on top of the current one, and SAVE writes the current playlist to a file. The
 * resulting playlist is kept in a static field shared by the whole process, and each step records
 * a PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static status readers. Outcomes go out as local broadcasts carrying the status
 * name, filename or playlist id, while CANCEL is handled on the main thread in onStartCommand,
 * which flags and cancels the loader and expander the worker thread is using.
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
 * Background service that loads, expands and saves the current playlist, records its status
 * in the shared preferences and broadcasts the outcome locally.
 */
public class Podcast39670_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist set by successful loads and expansions and read by EXPAND and SAVE;
     * being static, it outlives any one instance of this service.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
     * the worker thread writes it. broadcastError reports this value, so it must be set before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander for the job in progress, written on the worker thread and cancelled from
	 * onStartCommand or onDestroy on the main thread, hence volatile; the loader field is also
	 * reused for the loader that saves.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and checked by LOAD and EXPAND around their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, which the framework runs before any onHandleIntent, so every broadcast
	 * helper can use it.
	 */
	private LocalBroadcastManager broadcaster;

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * the one-day default in onHandleIntent does not apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.LOAD",
    			null, context, Podcast39670_PlaylistManager.class);
    	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    	return intent;
    }
 
	public Podcast39670_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast39670_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, playlistLoader holds the loader created by savePlaylist, so it is not
		// marked cancelled; otherwise a pending or running load is cancelled through its state
		// field.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// An expansion still pending or running is cancelled before the service goes away.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
		// expander while onHandleIntent is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}

            	stopSelf();
			}
		}

		// Every intent, CANCEL included, is still passed to IntentService and queued;
		// onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.LOAD".equals(action)) {
            	// Persisting LOADING first lets readStatus and isLoadingOrExpanding report the
            	// load while it runs.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            	// Without the extra, a playlist older than one day (86,400,000 ms) counts as
            	// stale.
            	final long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename ends the load with ERROR_LOADING before any file
            	// access.
            	if ((filename == null) || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
	            	final Playlist playlist = loadPlaylist(filename, maxAge);
	
		            // The load counts as cancelled if the CANCEL flag is set or either the loader
		            // or expander reports cancellation, even when a playlist came back; that
		            // playlist is then neither stored nor broadcast, though loadPlaylist has
		            // already passed it to AudioService.
		            if ( ! cancelled
		            && ((playlistLoader == null) || ! playlistLoader.isCancelled())
		            && ((playlistExpander == null) || ! playlistExpander.isCancelled())) {
			            if (playlist != null) {
			                // handle successfully loaded and completed playlist!
			            	if (playlist != null) {
				                // The loaded playlist becomes the process-wide current playlist
				                // before PLAYLIST_LOADED is sent, so receivers can fetch it with
				                // getCurrentPlaylist.
				                final Intent msgIntent = new Intent();
				                msgIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_LOADED");
				                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                currentPlaylist = playlist;
				                msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
				                msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				                broadcaster.sendBroadcast(msgIntent);
			            	}
			            } else {
			                // handle loading and/or completion failures!
			            	final Intent msgIntent = new Intent();
			                // The STATUS extra carries whatever loadPlaylist left, such as STALE,
			                // NOT_FOUND or ERROR_LOADING.
			                msgIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
			                msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
			                broadcaster.sendBroadcast(msgIntent);
			            }
		            } else {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
            	}
            	
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// The static field is read once, so the whole expansion works on one playlist even
            	// if another caller replaces it meanwhile.
            	final Playlist tempPlaylist = currentPlaylist;
            	if (tempPlaylist != null) {
                	final String playlistID = tempPlaylist.id;
	            	// Each resource id reads as 0 when its extra is absent;
	            	// Resources.getStringArray throws Resources.NotFoundException for an id that
	            	// names no array, so callers must supply all four.
	            	final int filesResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
	            	// An empty filename turns saving off; a null filename with the flag set still
	            	// reaches savePlaylist, which then reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = ("".equals(filename) ? false :
	            			intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	            	// A CANCEL received before expansion starts skips the work and reports
	            	// CANCELLED_EXPANDING with the playlist id.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, tempPlaylist.id);
	            	} else {
		            	if (tempPlaylist != null) {
		            		Resources res = getResources();
		            		if (res != null) {
			            		// The expander starts from the current playlist's id and title,
			            		// copies its author, description and image URL, then expands with
			            		// the four arrays.
			            		playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
			            		if (playlistExpander != null) {
				            		final String[] files = res.getStringArray(filesResID);
				            		final String[] titles = res.getStringArray(titlesResID);
				            		final String[] descriptions = res.getStringArray(descriptionsResID);
				            		final String[] trackTypes = res.getStringArray(trackTypesResID);
				            		final Playlist.PlaylistExpander expander = playlistExpander;
				            		expander.author = tempPlaylist.author;
				            		expander.description = tempPlaylist.description;
				            		expander.imageUrl = tempPlaylist.imageUrl;
				            		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			            		}
		            		}
		            	}
	            	}
            				
		            // An expander that reports cancellation makes the run count as cancelled,
		            // whatever expand returned.
		            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistID);
		            } else {
			            if (playlist != null) {
			            	// AudioService hears of the expanded playlist before the broadcast and
			            	// before the optional save.
			            	setStatus(PlaylistStatus.EXPANDED);
			            	AudioService.onPlaylistExpanded(playlist);
			            	
			            	if (playlist != null) {
				                final Intent msgIntent = new Intent();
				                msgIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                currentPlaylist = playlist;
				                msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				                broadcaster.sendBroadcast(msgIntent);
			            	}
			            	
			            	// Saving runs after the broadcast, so PLAYLIST_SAVED or ERROR follows
			            	// PLAYLIST_EXPANDED.
			            	if (saveAfterExpanding) {
			            		savePlaylist(playlist, filename);
			            	}
			
			            } else {
			                // handle failures!
			            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistID);
			            }
		            }
            	} else {
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist reports ERROR_SAVING when there is no current playlist or the
            	// filename is null or empty.
            	savePlaylist(currentPlaylist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
            	
           } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.CANCEL".equals(action)) {
        	   // handled in onStartCommand
           }
        }
  	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable or stale, or the
	 * loader reports cancellation or failure; in those last two cases the status is left as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) { 
					final long age = now - playlistLoader.timestamp;
					// A positive maxAge rejects a file dated in the future or older than maxAge:
					// maxAge 86,400,000 with a timestamp 90,000,000 ms before now gives STALE,
					// while maxAge 0 accepts any age.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);	// NB File not found
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader wrapping it; a null playlist, a null or empty filename
	 * or an IOException all end in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		// Replacing the shared loader field is what makes onDestroy leave it alone while the
    		// status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null) {
        		return;
        	}
    		try {
    			playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            	// Returning here keeps the success path from falling through to the error status
            	// below.
            	return;
    		} catch (IOException e) {
				e.printStackTrace();
        	}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
					
	/**
	 * The field and the stored preference change together, so status checks from other components
	 * match what broadcasts report.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(msgIntent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null; callers pass null for whichever does
	 * not apply.
	 */
	private void broadcastError(String filename, String playlistID) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
	        msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
	        msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcaster.sendBroadcast(msgIntent);
	}

	/**
	 * Replaces the process-wide playlist directly, with no broadcast or status change.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The status readers use the persisted value, so they work from any context without a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return readStatus;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the caller goes on to
	 * broadcast.
	 */
	private void saveStatusPreference(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs =
				getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(name, newStatus.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Matches the action strings only; extra keys use the prefix
	 * "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." instead.
	 */
	public static String getActionPrefix() {
    	// Broadcast actions sent by this class also begin with this prefix, followed by
    	// "broadcast.".
    	return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.";
	}
}
