/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * CANCEL request is caught earlier, in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so static
 * helpers such as readStatus and isLoadingOrExpanding can report progress from any ContextWrapper.
 * A successful load or expand stores its result in the static currentPlaylist, which later SAVE
 * and EXPAND requests read. Load, expand and save outcomes are announced through
 * LocalBroadcastManager, with action names built on IDENTIFIER, and AudioService hears of each
 * loaded or expanded playlist before that broadcast.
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

public class Podcast24706_PlaylistManager extends IntentService {
	
	/**
	 * Names both the SharedPreferences file holding the status and the start of every broadcast
	 * action this service sends.
	 */
	private static String IDENTIFIER = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager";
	
	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
	 * setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on each load or save; volatile so onStartCommand and onDestroy, which run on the
	 * main thread, see the current loader when cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each short-lived service instance; set after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only from onStartCommand; once true, load and expand requests still handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Podcast24706_PlaylistManager() {
		super("Podcast24706_PlaylistManager");
	}
	
	/**
	 * Builds the LOAD request to pass to startService; the zero max age turns off the staleness
	 * check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// Build and return an intent for loading a playlist
		Intent intent = new Intent(
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.LOAD",
			null, 
			ctx, 
			Podcast24706_PlaylistManager.class
		);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No age limit
		return intent;
	}
	
	/**
	 * Lets callers build action names to filter on, for example this prefix followed by
	 * broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix() {
		return IDENTIFIER + ".";
	}
	
	/**
	 * Returns null when the loader was cancelled or failed, the file is missing, reading fails or
	 * the data is too old. Every one of these null paths except cancel or loader failure sets a
	 * matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

	    if (loader != null) {
	    	try {
	    		// Taken before loading, so the age is measured from when the request began rather
	    		// than after a slow read.
	    		long start = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			return playlist;
	    		} else {
	    			// Don't allow playlist to be out of date
	    			long playlistAge = start - loader.timestamp;
	    			// A positive maxAge enables the check, and a timestamp in the future (negative
	    			// age) also counts as stale. Example: start 10000, timestamp 4000 and maxAge
	    			// 5000 give an age of 6000, so the result is STALE and null.
	    			if (
	    				maxAge > 0L && 
	    				(playlistAge < 0L || playlistAge > maxAge)
	    			) {
	    				setStatus(PlaylistStatus.STALE);
	    				return playlist;
	    			}
	    			playlist = loader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			
	    			// AudioService learns of the playlist here, before onHandleIntent decides
	    			// whether to broadcast it or report cancellation.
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
	 * Reads the status persisted by setStatus, so any component can query progress without holding
	 * the running service, and returns UNKNOWN when nothing is stored yet. valueOf turns the
	 * stored text back into the enum, so it must be a constant name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(IDENTIFIER + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Receivers get the current status name, which tells them which step failed or was cancelled;
	 * filename and playlistID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(IDENTIFIER + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes to disk before returning, unlike apply.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString(key, value.name());
		        editor.commit();
		     }
		}
	}
	
	/**
	 * Installs the playlist that a later SAVE or EXPAND request will use.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. A successful
	 * save sets SAVED and broadcasts PLAYLIST_SAVED, while an IOException falls through to the
	 * error path below.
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
	 * Status changes made here update the field and the shared preference together.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatusPref("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they reflect the latest step recorded by
	 * whichever instance last ran.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent or the
		// broadcast helpers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A save in progress is not cancelled; only a pending or running loader in any other state
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {			
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.LOAD".equals(action)) {
				
		        /*
		         * Loads playlist data from file.
		         * 
		         */

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets DateUtils.DAY_IN_MILLIS, one day, as its
				// limit.
				long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename ends with ERROR_LOADING and an ERROR broadcast, and
				// no loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
			        // Cancellation wins even when loadPlaylist returned a playlist, and
			        // currentPlaylist is then left unchanged.
			        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
			        } else {
						if (playlist != null) {
					    	if (playlist != null) {
					    		Intent loadedIntent = new Intent();
					    		loadedIntent.setAction(IDENTIFIER + ".broadcast.PLAYLIST_LOADED");
					    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// Stored before the broadcast, so receivers that call
					    		// getCurrentPlaylist see the new playlist.
					    		currentPlaylist = playlist;
					    		loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					    		loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        	broadcastManager.sendBroadcast(loadedIntent);
					    	}
						} else {
							// Reached for a stale, missing or unreadable file, or for a loader
							// failure; the status extra tells which, and after a plain loader
							// failure it still reads LOADING.
							Intent notLoadedIntent = new Intent();
				    		notLoadedIntent.setAction(IDENTIFIER + ".broadcast.PLAYLIST_NOT_LOADED");
				    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
				        	broadcastManager.sendBroadcast(notLoadedIntent);
						}
			        }
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.EXPAND".equals(action)) {
				
		        /*
		         * Expands the current playlist with the tracks given by the
		         * string array resources in the intent extras.
		         * 
		         */

				setStatus(PlaylistStatus.EXPANDING);
		    	
		    	Playlist playlist = null;
		    	String playlistID = null;

		    	// Retrieve parameters
		    	Playlist playlistToExpand = Podcast24706_PlaylistManager.getCurrentPlaylist();
		    	// Expansion builds on the playlist from the last load or expand; without one it
		    	// fails at once.
		    	if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
		    	} else {
					// Retrieve mandatory parameters
					playlistID = playlistToExpand.id;
					// Each of the four extras is a string array resource ID, and the arrays are
					// passed to expand in this order.
					int restartPositionResourceID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int dateTimesResourceID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Retrieve optional parameters
					String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING; an empty filename turns saving off.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
			    	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistToExpand.id);
			    	} else {
			    		// Expand playlist into a concatenation of existing playlist and playlist items
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new expander starts from the current playlist's id and
								// title, and its description, author and image URL are copied
								// below.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String[] restartPositionFiles = resources.getStringArray(restartPositionResourceID);
									String[] titles = resources.getStringArray(titlesResourceID);
									String[] descriptions = resources.getStringArray(descriptionsResourceID);
									String[] dateTimes = resources.getStringArray(dateTimesResourceID);
									
									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.imageUrl = playlistToExpand.imageUrl;
									
									playlist = expander.expand(restartPositionFiles, titles, descriptions, dateTimes).build();
								}
							}
						}
			    	}
			    	// Checked after expand returns, so a CANCEL that arrives mid-expansion reports
			    	// CANCELLED_EXPANDING and the built playlist is dropped.
			    	if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistID);
			    	} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

				        if (playlist != null) {
					        // Broadcast return of playlist
				    		Intent expandedIntent = new Intent();
				    		expandedIntent.setAction(IDENTIFIER + ".broadcast.PLAYLIST_EXPANDED");
				    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before the broadcast, so receivers and any later SAVE see
				    		// the expanded playlist.
				    		currentPlaylist = playlist;
				    		expandedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				        	broadcastManager.sendBroadcast(expandedIntent);
				        }
					    // Saving runs after the EXPANDED broadcast, so receivers get that first,
					    // then PLAYLIST_SAVED or ERROR.
					    if (saveAfterExpanding) {
						    savePlaylist(playlist, filename);
						}
			    	} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistID);
					}
		    	}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.SAVE".equals(action)) {
				
		        /*
		         * Saves playlist data to file.
		         * 
		         */

				setStatus(PlaylistStatus.SAVING);
				
				// Retrieve optional parameters
				Playlist playlist = currentPlaylist;
		    	// SAVE always writes currentPlaylist; the intent supplies only the filename.
		    	String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
		    	savePlaylist(playlist, filename);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// IntentService runs queued intents one at a time on its worker thread, so CANCEL is
			// acted on here, on the main thread, before it is queued. The flag and loader or
			// expander states let the running load or expand notice it.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
}
