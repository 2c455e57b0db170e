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

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader.LoaderState;

/**
 * Loads and saves {@link Playlist}s, in a separate thread to avoid locking up
 * the UI.
 */
public class Podcast39577_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. Replaced on every load and every save.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Set only by an expand request. onStartCommand and onDestroy cancel it if it is still pending
	 * or running.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Set by a cancel request and never cleared here, so every later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the stored status. setStatus keeps both in step, and the static queries
	 * read only the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a service instance. A later expand or save request works on whatever
	 * the last load or expand stored here.
	 */
	private static Playlist loadedPlaylist;

	/** The type of {@link Intent} used to ask this service to load a {@link Playlist}. */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** The type of {@link Intent} used to ask this service to save a {@link Playlist}. */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * The type of {@link Intent} used to ask this service to expand the currently
	 * loaded {@link Playlist}.
	 */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * The type of {@link Intent} used to ask this service to cancel
	 * whatever it is doing.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Broadcast action used to tell anyone who cares that a Playlist has been expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action sent to indicate that a Playlist has been saved. */
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Broadcast action used to tell anyone who cares that a Playlist has been successfully loaded. */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Broadcast action used to tell anyone who cares that a Playlist has NOT been successfully loaded. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action used to tell anyone who cares that an error has occurred. */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra containing information about what file to load or save when a {@link Playlist} gets loaded or saved.
	 */
	static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";

	/**
	 * Extra containing information about what {@link Playlist} ID to use when a broadcast of this service is sent out.
	 */
	static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra containing the name of the status of this service when a broadcast is sent out.
	 */
	static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

	/**
	 * Extra containing information about what {@link R.array} to use when an {@link Intent} goes to expand the list of
	 * files in the TrackList.
	 */
	static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra containing information about what {@link R.array} to use when an {@link Intent} goes to expand the items'
	 * titles in the TrackList.
	 */
	static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra containing information about what {@link R.array} to use when an {@link Intent} goes to expand the items'
	 * descriptions in the TrackList.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra containing information about what {@link R.array} to use when an {@link Intent} goes to expand the items'
	 * types in the TrackList.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra containing information about the maximum age of cached data to use: if {@link Playlist} data saved in a
	 * cache file is older than this then the data will NOT be used. Zero or less means no limit.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra containing information about whether a {@link Playlist} is to be saved to persistent storage after
	 * being expanded.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The name of the status preferences of this service (the action prefix without its trailing dot). */
	private static final String STATUS_PREFS_NAME = getActionPrefix().substring(0,
			getActionPrefix().length() - 1);

	/** The status preference ID. */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Creates the service, which asynchronously performs loading
	 * and saving.
	 */
	public Podcast39577_PlaylistManager() {
		// IntentService handles requests one at a time, in arrival order, on a worker thread with
		// this name.
		super("Podcast39577_PlaylistManager");
	}
	
	/**
	 * Sets the status of this service and saves it as a preference.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so that any broadcast built afterwards reports the new status.
		status = newStatus;
		saveStatusPref(PREF_STATUS, status);
	}
			
	/**
	 * Get the status preference of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Static callers have no instance, so the stored preference is the only status they can
		// see.
		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
			
	/**
	 * Method loads a particular playlist into memory. Can be cancelled. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// The loader is stored in the field before loading so that a cancel request arriving
		// meanwhile reaches it.
		loader = new PlaylistLoader();
        if (loader != null) {
        	try {
				// The time is taken before loading, so the load's own duration doesn't count
				// toward the age.
				long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the result null and the status unchanged,
                // normally still LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                ;
                else {
    				// Example: data saved two hours ago with the default limit of 86,400,000 ms
    				// gives an age of 7,200,000, which is fresh. When a limit applies, a negative
    				// age (saved "in the future") counts as stale.
    				long age = timeNow - loader.timestamp;
    				
    				/* If caller doesn't want really old data, check to see if we've got it! */
    				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
    					setStatus(PlaylistStatus.STALE);
    				else {
		                result = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about fresh loads, not stale or failed ones.
						AudioService.onPlaylistLoaded(result);
    				}
        		}
        	} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell it apart from a read
				// failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
		return result;		
	}
	
	/**
	 * Saves a {@link Playlist} to persistent storage. A null playlist or a null or empty filename is reported as an
	 * error.
	 * 
	 * @param playlist the Playlist to save.
	 * @param filename the file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// SAVING is set only for valid input. Otherwise the status goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// onDestroy sees this loader but skips cancelling it while the status is SAVING, so a
			// save in progress is not cut short.
			loader = new PlaylistLoader(playlist);
	        if (loader == null)
	        	return;

	        try {
	            loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED); 
				
				// Broadcast only after SAVED is stored. The return skips the error report below.
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
        // If we've gotten this far, there really has been an error!
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, in which case sendError leaves out that extra.
		sendError(filename, null);
	}

	/**
	 * Sets the Playlist that has just been loaded
	 * 
	 * @param loadedPlaylist due to be set. MAY be null.
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Podcast39577_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Gets the Playlist that has just been loaded
	 * 
	 * @return the loaded Playlist. MAY be null.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Checks to see if this service is CURRENTLY expanding a Playlist.
	 *
	 * @return true if expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status. onDestroy never changes it, so a service destroyed
		// mid-expansion still reports EXPANDING.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if this service is CURRENTLY loading or expanding a Playlist.
	 *
	 * @return true if loading or expanding, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if this service is CURRENTLY saving or expanding a Playlist.
	 *
	 * @return true if saving or expanding, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Save the status preference of this service.
	 */
	private void saveStatusPref(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus right afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
    	
        // Every broadcast goes through this, so it must be set before any request is handled.
        // onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
    	// A null intent is ignored.
    	if (intent != null) {
			final String action = intent.getAction();

    		if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean playlistLoaded = false;
	    		Playlist playlist;
				// Defaults to one day (86,400,000 ms) when the extra is absent. createLoadIntent
				// passes 0 for no limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation, whether the flag, the loader or a leftover expander, turns
					// the outcome into CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
    						playlistLoaded = true;
							
				    		if (playlist != null) {
				                // Notify all Listeners that we have successfully loaded the Playlist.
				                Intent broadcast = new Intent();
				                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so that receivers calling
								// getLoadedPlaylist get this playlist.
								loadedPlaylist = playlist;
				                broadcast.putExtra(EXTRA_FILENAME, filename);
				                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                broadcastManager.sendBroadcast(broadcast);
				    		}
						}

			    		if (playlistLoaded)
							return;

		                // Notify all Listeners that the Playlist could not be loaded.
		                Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                // Tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or
		                // still LOADING when the loader failed without an exception.
		                broadcast.putExtra(EXTRA_STATUS, status.name());
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcast);
		                return;
					}

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}

				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			}
    		else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
				boolean playlistExpanded = false;
				String playlistId = null;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;

					// The default of 0 is not a valid resource ID, and getStringArray throws
					// Resources.NotFoundException for it, so all four extras must be supplied.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					/* Optionally save the Playlist once it has been expanded. */
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set it reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id); 
					}
					
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before addTracks so a cancel
							// request can reach it while tracks are added.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes =
									res.getStringArray(trackTypesResourceId);

								/* Initialise this Playlist's expander properties from those of the corresponding unexpanded Playlist */
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;

								/* Expand this Playlist. */
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								playlistExpanded = expandedPlaylist != null;
							}
						}
					}
					
		    		// Checked before success, so a cancelled expansion is reported as cancelled
		    		// even if build returned a playlist.
		    		if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
		    		}
		    		else if (playlistExpanded) {
		    			setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

		    			if (expandedPlaylist != null) {
							// Inform all subscribers that the supplied Playlist has been successfully
							// expanded.
			                Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the stored playlist before broadcasting, so receivers read
							// the expanded one.
							loadedPlaylist = expandedPlaylist;
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                
			                broadcastManager.sendBroadcast(broadcast);
		    			}

		    			// The save runs after the EXPANDED broadcast, and its own status then
		    			// replaces EXPANDED.
		    			if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
		    		}
		    		else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId); 
		    		}
		    		return;
	    		}
	    		
				// No Playlist has been loaded, so there is nothing to expand.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
    		else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded this is null and is reported as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME)); 
			}
    		else if (ACTION_CANCEL.equals(action)) {
    			/* Nothing to do - cancelling is handled in onStartCommand(). */
    		}
    	} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, on the main thread, because onHandleIntent would only see the cancel
			// after the current request finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; 
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Create an {@link Intent} to load a {@link Playlist}.
	 * 
	 * @param context Must NOT be null.
	 * @param filename Must NOT be null or empty.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast39577_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 means no limit. Without this extra the one-day default would apply.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No limit on the age of cached data
		return result;
	}

	private void sendPlaylistSaved(String filename) {
		// Inform all subscribers that the Playlist has been successfully saved.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendError(String filename, String playlistId) {
		// Let everyone know an error has occurred. Include as much information as possible.
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status lets receivers tell which operation failed and how.
	    broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	    broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Used for any messages to do with {@link Playlist}s
	 * 
	 * @return the prefix of the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		// The trailing dot is required: STATUS_PREFS_NAME drops the last character.
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577.PlaylistManager.";
	}
}
