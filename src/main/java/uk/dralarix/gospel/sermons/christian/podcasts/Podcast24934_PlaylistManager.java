/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the is... helpers without holding this service. A loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE then work on, so a LOAD (or setCurrentPlaylist) has
 * to come first. CANCEL is acted on in onStartCommand on the calling thread, which lets it reach a
 * loader or expander that the worker thread is still running.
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

public class Podcast24934_PlaylistManager extends IntentService {
	
    /**
     * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; only the most recent loader can be reached for
     * cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each EXPAND request and kept so that a CANCEL or onDestroy can stop an expansion
     * that is under way.
     */
    private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * In-memory copy of the last value passed to setStatus; the error and PLAYLIST_NOT_LOADED
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist beyond one
	 * service instance; EXPAND and SAVE read it, and LOAD and a successful EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class; volatile because the
	 * worker thread reads what the main thread writes.
	 */
	private volatile boolean cancelled;
	
	public Podcast24934_PlaylistManager() {
		super("Podcast24934_PlaylistManager");
    }
	
	/**
	 * Builds a LOAD request whose maximum age of 0 makes loadPlaylist accept the saved playlist
	 * however old it is, whereas an intent without that extra falls back to one day in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.LOAD", null, context, Podcast24934_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }
	
	/**
	 * Returns the prefix shared by the action and broadcast names in this class; the extra keys
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.";
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the file is fresh enough, otherwise null with the outcome left in status. Example: with
	 * maxAgeMillis 86,400,000 (one day) and a timestamp two hours old, the age is 7,200,000, so
	 * the result is FRESH; a timestamp in the future gives a negative age, which is STALE unless
	 * maxAgeMillis is 0 or less. A cancelled or failed load changes no status, so it stays LOADING
	 * as set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// Taken before load, so the time spent loading does not count toward the
	    		// playlist's age.
	    		long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedPlaylistAge = currentTimeMillis - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillis <= 0) || ((loadedPlaylistAge >= 0) && (loadedPlaylistAge <= maxAgeMillis))) {
						Playlist loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file is
				// recorded as NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return null;
	}
	
	/**
	 * Reads the status last stored by setStatus, so it works from any context without a running
	 * service; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Enum.valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				result =  PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Broadcast that playlist has been saved.
	 * @param filename local filename to which playlist data was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast that an error has occured.
	 * @param filename local filename from which playlist data was to be loaded from or saved to.
	 * @param playlistId identifier of playlist being loaded, saved or expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so each caller sets the error status before
		// calling; a null filename or playlist id leaves that extra out.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the worker thread moves on
	 * and readStatus elsewhere sees it.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor
					.putString(statusKey, status.name())
					.commit();
			}
		}		
	}
	
	/**
	 * Installs the playlist that EXPAND and SAVE will act on without needing a LOAD.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Saves only with a playlist and a non-empty filename; success records SAVED and sends
	 * PLAYLIST_SAVED, while a null or empty argument or an IOException ends as ERROR_SAVING with
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// While the status is SAVING, onDestroy leaves this loader running, so a write is not
			// cut short.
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
	 * Field and stored copy are updated together so the in-process value and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The status comes from storage, so a value left by a service that stopped mid-task still
	 * counts as loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Ready before any intent is handled, since onHandleIntent runs only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running load is cancelled by setting the loader state directly, unless the status is
        // SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            	// Without this extra, a playlist older than one day is rejected as STALE;
            	// createLoadIntent always passes 0 instead.
            	long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	Playlist playlist = null;
            	// A missing or empty filename fails at once with ERROR_LOADING and no load is
            	// tried.
            	if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
            	// Checked after loading, so a CANCEL that arrived during the load overrides a
            	// loaded playlist; a cancelled expander left from an earlier EXPAND on this
            	// instance also leads here.
            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
            	}
            	if (playlist != null) {
	            	if (playlist != null) {
	            		Intent playlistLoadedIntent = new Intent();
	            		playlistLoadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The loaded playlist becomes the shared current playlist before listeners
	            		// hear of it.
	            		currentPlaylist = playlist;
	            		playlistLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            		broadcastManager.sendBroadcast(playlistLoadedIntent);
	            	}
            	} else {
            		// Reached on STALE, NOT_FOUND, ERROR_LOADING or a failed loader, whose status
            		// is still LOADING; listeners tell these apart by the STATUS extra.
            		Intent playlistNotLoadedIntent = new Intent();
            		playlistNotLoadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		playlistNotLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
            		playlistNotLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            	}
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Local copy of the static field, so the rest of this branch works on one
            	// playlist.
            	Playlist currentPlaylist = Podcast24934_PlaylistManager.currentPlaylist;
            	String playlistId = null;
            	if (currentPlaylist != null) {
            		playlistId = currentPlaylist.id;
					// Each resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so a request must supply all four arrays.
					int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);	
					int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; otherwise the SAVE_AFTER_EXPANDING extra
					// decides, and savePlaylist checks the filename again.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the current playlist's id, title and other
							// metadata, then builds a new playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] allFiles = res.getStringArray(filesResId);
								String[] allTitles = res.getStringArray(titlesResId);
								String[] allDescriptions = res.getStringArray(descriptionsResId);
								String[] allTrackTypes = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.category = currentPlaylist.category;
								playlist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}
					// A cancelled expander overrides any playlist it produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is
						// replaced with it only below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast24934_PlaylistManager.currentPlaylist = playlist;
							playlistExpandedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving goes through savePlaylist, so its SAVING and final status replace
						// EXPANDED in storage.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					// Returning here leaves the error below for requests with no current playlist.
					return;
            	}
            	// Reached only when there is no current playlist; playlistId is then null, so the
            	// error broadcast carries neither filename nor id.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever current playlist exists; with none, savePlaylist records
            	// ERROR_SAVING.
            	Playlist playlist = Podcast24934_PlaylistManager.currentPlaylist;
            	String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);  
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            } 
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
        	// Handled here on the main thread because onHandleIntent would see CANCEL only after
        	// the running request finished.
        	if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.CANCEL".equals(action)) {
        		cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
        	}
        }
		// Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent,
		// where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
