/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * result through local broadcasts. Each of the LOAD, EXPAND and SAVE actions first records a
 * status, both in a volatile field and in shared preferences, so that the static helpers can
 * answer status queries from other components. Loading hands the file to a PlaylistLoader and
 * checks the data's age against a limit. On success the playlist goes into a static field and
 * AudioService is told. Expanding reads four string arrays from resources to build a populated
 * copy of that stored playlist, and can save it afterwards. A CANCEL action is caught in
 * onStartCommand, which sets a flag and cancels the loader or expander that is running.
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
 * Provides asynchronous loading (IntentService), expansion and saving of playlist data.
 *
 */
public class Podcast24944_PlaylistManager extends IntentService {

	/**
	 * The most recently loaded or expanded playlist. Playlists are loaded by a 
	 * {@link Playlist.PlaylistLoader} and later expanded (populated) by a 
	 * {@link Playlist.PlaylistExpander}. Other components pick up the playlist from here.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Obtained in onCreate; every broadcast below depends on it.
	 */
	private LocalBroadcastManager lbm;
	/**
	 * Written only through setStatus, which keeps it in step with the preferences copy. It is
	 * volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept so that CANCEL and onDestroy on the main thread can reach the running loader;
	 * savePlaylist also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast24944_PlaylistManager() {
		super("Podcast24944_PlaylistManager");
	}
	
	/**
	 * A max age of 0 accepts loaded data of any age; the one-day default in onHandleIntent applies
	 * only when this extra is missing.
	 */
	static Intent createLoadIntent(Context cx, String fileName) {
		Intent loadIntent = new Intent(AC_PREFIX + ".action.LOAD", null, cx, Podcast24944_PlaylistManager.class) ;
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // 0 == don't care
		return loadIntent;	
	}
	
	/**
	 * Ends with a dot, so a caller adds "action.LOAD" and the like to form the action strings
	 * matched in onHandleIntent.
	 */
	public static String getActionPrefix() {
		return AC_PREFIX + ".";
	}
	
	/**
	 * Returns null when loading fails, is cancelled or gives stale data. If the loader reports
	 * cancelled or failed without throwing, no status is set here and the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String fileName, long requestedMaxAgeMillis) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return p;
		}
		
		try {
			// Let's try loading the playlist from the file.
			long now = System.currentTimeMillis();
			
			// The time is taken before the load, so the age is measured from when the request
			// began rather than from when reading ended.
			loader.load(this, fileName);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// OK, we finished loading. Let's check whether the loaded data is fresh enough for us.
				long ageOfLoadedPlaylistMillis = now - loader.timestamp;
				// Example: now = 100000 and loader.timestamp = 40000 give an age of 60000, which a
				// 86400000 limit accepts. A timestamp later than now gives a negative age, which
				// is rejected whenever a limit is set.
				if (requestedMaxAgeMillis <= 0		// <= 0 means don't care
						       || (ageOfLoadedPlaylistMillis >= 0 && ageOfLoadedPlaylistMillis <= requestedMaxAgeMillis) // < 0 in case clock changed 
				) {
		
					// OK, the freshness of the data is acceptable.
					// Now we'll get the actual playlist data from the loader.
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// loadedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(p);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
	 * stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return st;
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		lbm.sendBroadcast(i);
	}
	
	/**
	 * The current status name tells receivers which failure happened; the file name and playlist
	 * id are added only when known.
	 */
	private void broadcastError(String fileName, String plID) {
		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		}
		if (plID != null) {
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", plID);
		}
		lbm.sendBroadcast(i);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the worker goes on to the
	 * next step.
	 */
	private void writeStatus(String key, PlaylistStatus st) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edt = prefs.edit();
			if (edt != null) {
				edt.putString(key, st.name());
				edt.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast, without touching the loader.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		
		if(p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader is built around the playlist, and the loader field now points at it;
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field serves this instance's broadcasts and onDestroy, while the preferences copy serves
	 * the static helpers.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		writeStatus("STATUS", st);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read preferences rather than the field, so any component can call them without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lbm = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is still running while the status is SAVING is not marked cancelled, so a
		// save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
	    // Runs on the main thread, before IntentService queues the intent, so CANCEL takes effect
	    // while earlier work is still being handled. The CANCEL intent is still queued by super,
	    // but onHandleIntent matches no branch for it.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ((AC_PREFIX + ".action.CANCEL").equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
        final String action = intent.getAction();
        
		if((AC_PREFIX + ".action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// If the extra is missing, data up to one day old is accepted.
			long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);	// default is 24 hours
	        
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist p = loadPlaylist(fileName, maxAge);
			// The loaded result is used only if no source reports cancellation: the flag, the
			// loader or an expander left from an earlier EXPAND.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (p != null) {
					// Wohoo we have the playlist data and now can return it to broadcast receivers
			        if (p != null) {

						// Now that we've got the playlist, we can inform other components of this and they will be able
			        	// to pick up the playlist data from a shared object.
						Intent i = new Intent();
						i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Let's store the playlist data in a shared object which other components will 
						// be able to access.
						loadedPlaylist = p; 
				        
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", p.id);
						lbm.sendBroadcast(i);
			        } 
				}
				else {
					Intent i = new Intent();
					i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader stopped without throwing.
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
					lbm.sendBroadcast(i);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if ((AC_PREFIX + ".action.EXPAND").equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			String plID = null;
			// Expansion works on whatever playlist was last stored. Its id is kept so that later
			// error broadcasts can name it.
			Playlist p = loadedPlaylist;
            if (p != null) {
            	plID = p.id;
            }
            
			// Each id defaults to 0 when absent, so callers must supply all four resources.
			int filesResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// A null name passes this check, because "".equals(null) is false, so saving can still
			// be requested and then fails in savePlaylist with ERROR_SAVING.
			boolean save = !"".equals(fileName) ? intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

			Playlist expandedPl = null;
			
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plID);
			}
			else {
				
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(p.id, p.title);
					
					if (expander != null) {
						
						// load data from packaged resources
						String[] trackTitles = res.getStringArray(titlesResID);
						String[] trackDescriptions = res.getStringArray(descriptionsResID);
						String[] modelTracks = res.getStringArray(filesResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
			
						// Before expanding the playlist we'll carry forward its properties to the new instance
						expander.description = p.description;
						expander.imageUrl = p.imageUrl;
						
						// Now we expand the playlist
						expandedPl = expander.expand(modelTracks, trackTitles, trackDescriptions, trackTypes).build();
					}
				}
			}
			
			// A CANCEL that arrives while expand runs is only detected here, after expand returns,
			// and the result is then dropped.
			if (expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plID);
					return;
				}
			}
			
			if (expandedPl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPl);
		        
		        if (expandedPl != null) {
	
					// Now that we've got the expanded playlist, we can inform other components of this and they will be able
		        	// to pick up the playlist data from a shared object.
					Intent i = new Intent();
					i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Let's store the expanded playlist data in a shared object which other components will 
					// be able to access.
					loadedPlaylist = expandedPl; 
			        
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
					lbm.sendBroadcast(i);
		        } 

		        // Saving runs after the expanded broadcast, so receivers may see PLAYLIST_EXPANDED
		        // before PLAYLIST_SAVED or a save error.
		        if (save) {
		        	// Save the expanded playlist
		        	savePlaylist(expandedPl, fileName);		        	
		        }
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plID);
			}
		}

		else if ((AC_PREFIX + ".action.SAVE").equals(action)) {
			
			// The SAVING status is visible at once; savePlaylist sets it again and then moves it
			// to SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist p = loadedPlaylist;
			
			String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			savePlaylist(p, fileName);
		}
	}
	
	
	private static final String AC_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager";
	/**
	 * The preferences file shares the prefix's name, so readStatus and writeStatus use the same
	 * store.
	 */
	private static final String PREFS_NAME = AC_PREFIX;
}
