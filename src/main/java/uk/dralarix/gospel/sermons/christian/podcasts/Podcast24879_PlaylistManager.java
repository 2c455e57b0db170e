/*
 * Loads, expands and saves playlists as an IntentService, handling one request at a time on its
 * worker thread, recording each step's status both in a field and in a private SharedPreferences
 * file, and announcing outcomes through LocalBroadcastManager. A load reads a file with a
 * Playlist.PlaylistLoader and, if the file is recent enough, stores the result in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources plus that
 * playlist's metadata, replaces currentPlaylist and can then save it. A save writes
 * currentPlaylist to a file, so expand and save depend on an earlier load or expand. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it sets the cancelled flag and
 * cancels the active loader or expander; onHandleIntent checks these after its work.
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
 * This service loads, expands and saves playlists. Results are reported through
 * local broadcasts, and the current status is also kept in shared preferences
 * so that it can be queried with the static isExpanding, isLoadingOrExpanding
 * and isSavingOrExpanding methods.
 */
public class Podcast24879_PlaylistManager extends IntentService
{
	/* ACTIONS THIS CLASS PERFORMS */
	
	private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.LOAD";
	
	/**
	 * Loader for the most recent load or save; volatile because onStartCommand and onDestroy read
	 * and cancel it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander for the most recent expand, shared across threads for the same reason as store.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status; setStatus keeps it matched with the stored preference,
	 * broadcastError reports it, and onDestroy compares it with SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* STATUS VALUE SAVED IN SHARED PREFERENCES */
	private static final String PREF_STATUS = "STATUS";
	
	// the playlist last loaded or expanded
	private static Playlist currentPlaylist;
	
	/**
	 * Obtained in onCreate, which IntentService runs before any intent is handled, so every
	 * broadcast method can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Construct a 'load' intent. This won't actually 'start' the intent, but instead return it.
	 * @param ctxt an activity or other context
	 * @param filename filename to load from
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		// The intent is explicit, naming this service class; the caller still has to pass it to
		// startService.
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctxt, Podcast24879_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		// force load
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Get the string used as a prefix for applicationly unique action names
	 */
	public static String getActionPrefix() {
		// ACTION_LOAD and the other action and broadcast names start with this prefix, e.g. prefix
		// + "action.LOAD"; the extra keys use a different prefix without Podcast24879.
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879" + ".PlaylistManager.";
	}
	
	public Podcast24879_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast24879_PlaylistManager");
	}

	/**
	 * Returns null unless the load ends neither cancelled nor failed and the file is recent
	 * enough. With the default one-day limit of 86,400,000 ms, a timestamp 2 hours old (age
	 * 7,200,000) is FRESH, while one 30 hours old (108,000,000) is STALE. A future timestamp gives
	 * a negative age, which counts as stale unless the limit is 0 or less. A cancelled or failed
	 * load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist readPlaylist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before the load, so the age is measured from the moment loading started.
				long now = System.currentTimeMillis();
				store.load(this, filename);				
				if (!store.isCancelled() && !store.hasFailed()) {
					long playlistAge = now - store.timestamp;
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						readPlaylist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs only for accepted playlists, before onHandleIntent sends its loaded
						// broadcast.
						AudioService.onPlaylistLoaded(readPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return readPlaylist;
	}

	/**
	 * Reads the same preference file that writeStatusPref writes, and gives UNKNOWN if nothing has
	 * been stored yet. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			storedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(key, value.name());
				edits.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING. On success, the early return keeps the error status and broadcast from
	 * following the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store while the status is SAVING keeps onDestroy from cancelling this
			// loader.
			store = new Playlist.PlaylistLoader(playlistToSave);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change in this service goes through here, so the field and the preference stay
	 * in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static queries read the preference instead of the field, so callers need only a
	 * context, not a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus currentStatus = readStatus(ctxt);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving because an expand may end by saving its result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus currentStatus = readStatus(ctxt);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Set only by onStartCommand and never cleared, so once a CANCEL arrives, every later load or
	 * expand on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {		
		// stop any loading in progress, but not while saving
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// Runs on the worker thread; intents queue and are handled one after another.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding is true for the whole load, including the
				// filename check.
				setStatus(PlaylistStatus.LOADING);
				String filename 
					= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load, so a cancel that arrives mid-load gives
				// CANCELLED_LOADING instead of a loaded or not-loaded broadcast; an expander left
				// over from an earlier expand on this instance also counts.
				if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
					} else {
						// load error
						Intent broadcast = new Intent();
						// The status sent is NOT_FOUND, ERROR_LOADING or STALE, or still LOADING
						// if the loader failed without throwing.
						broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field; it keeps the playlist that existed when the
				// expand started.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id; 
				
				// The ids default to 0, which is never a valid resource id, so callers must supply
				// all four array ids for getStringArray to succeed.
				int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String savePlaylistFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// A missing filename (null) passes the empty-string test; savePlaylist then
				// rejects it and reports ERROR_SAVING.
				boolean doSave = !"".equals(savePlaylistFileName)
						&& intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				
				// A cancel received before expansion starts skips building entirely; expander
				// keeps any earlier instance.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					
				} else {
					Resources r = getResources();
					if (r != null) {
						// Stored in the field before the work starts so that onStartCommand and
						// onDestroy can cancel this expander.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							// Metadata comes from the current playlist, while the tracks come from
							// the four resource arrays.
							expander.source = currentPlaylist.source;
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();						
						}
					}
				}
				
				// may have been cancelled meanwhile
				if (expander != null && expander.isCancelled()) {
					// Checked even when a playlist was built, so a cancel that arrives during
					// expand throws away the result.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
					broadcastError(null, playlistId);					
				} else {
					if (expandedPlaylist != null) {
						// The order here is status, AudioService, broadcast and then an optional
						// save, so with doSave the final status is SAVED or ERROR_SAVING, not
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Later SAVE intents therefore write the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (doSave) {
							// The save runs synchronously on the same worker thread before the
							// next queued intent.
							savePlaylist(expandedPlaylist, savePlaylistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}				
				}	

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current; if nothing has been loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
				
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy instead of waiting behind the running request.
		if (intent != null && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (store != null) { // terminate loading
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			this.stopSelf();
		}
		
		// The CANCEL intent still goes to super and is queued, reaching onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
