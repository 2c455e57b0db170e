/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests earlier, in onStartCommand on the main thread. Each step goes
 * through setStatus, which records the status in a field and in SharedPreferences so that
 * readStatus and the is* helpers can query it from other components. Results go out as local
 * broadcasts. A successful load or expansion replaces the static loadedPlaylist, which
 * getCurrentPlaylist exposes. The loader and expander fields hold the current job so that a cancel
 * request or onDestroy can mark it cancelled while it runs.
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

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader.LoaderState;

public class Podcast24847_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PREFERENCE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager";
	
	private static final String EXTRA_NAME_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Receivers get EXTRA_STATUS with the name of the current status, plus the filename or
	 * playlist ID when the failing step knew one.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "PLAYLIST_ID";
	/**
	 * If this extra is absent, onHandleIntent uses one day. Zero or a negative value accepts a
	 * playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance: an IntentService stops itself once its queue
	 * is empty, but the playlist stays reachable through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand. It is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so a cancel request reaches whichever job is running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public Podcast24847_PlaylistManager() {
		super("Podcast24847_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24847_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the loader was cancelled, failed, found a stale file or threw, and the
	 * status records which case it was. Example: maxAge one day (86,400,000 ms) and a timestamp 25
	 * hours old give age 90,000,000, which is greater than maxAge, so the status is STALE and the
	 * result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long timeNow;
		long age;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader returns null here without changing the status. The
				// caller has already set LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = timeNow - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return (playlist);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		
		return (playlist);
	}

	/**
	 * Reads from preferences rather than the status field, so it works without a running service
	 * instance. It returns UNKNOWN when nothing has been stored. A stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences sharedPrefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		sharedPrefs = cw.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return (status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent r;
		
		r = new Intent();
		r.setAction(Podcast24847_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		r.addCategory(Intent.CATEGORY_DEFAULT);
		r.putExtra(Podcast24847_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(r);
	}
	
	/**
	 * Reads the status field, so the caller must call setStatus first for the broadcast to carry
	 * the right error.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent r;
		
		r = new Intent();
		r.setAction(Podcast24847_PlaylistManager.BROADCAST_ERROR);
		r.addCategory(Intent.CATEGORY_DEFAULT);
		r.putExtra(Podcast24847_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) r.putExtra(Podcast24847_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistID != null) r.putExtra(Podcast24847_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(r);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor editor;
		
		sharedPrefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, is rejected with ERROR_SAVING before anything
	 * is written. Otherwise the playlist is wrapped in a new PlaylistLoader, which also becomes
	 * the loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null  || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		} else {
    		// While the status is SAVING, onDestroy leaves this loader running instead of
    		// cancelling it.
    		setStatus(PlaylistStatus.SAVING);
    		loader = new PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, (String) null);
    			}
    		}
		}
	}
	
	/**
	 * The in-memory field is set first, then the shared preference, so broadcastError calls made
	 * after this see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return (loadedPlaylist);
	}
	
    /**
     * Like readStatus, these helpers check the stored value, which is the last status written by
     * any instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return (Podcast24847_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = Podcast24847_PlaylistManager.readStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = Podcast24847_PlaylistManager.readStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here so it exists before the first onHandleIntent call sends a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// A save in progress is left to finish; only a load or an expansion is cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an invalid request still
				// replaces the previous status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// An expander left in the cancelled state by an earlier expansion also makes
					// this load report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
	                    		final Intent r = new Intent();
	                    		r.setAction(Podcast24847_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                    		r.addCategory(Intent.CATEGORY_DEFAULT);
	                    		// The shared reference is updated before sending, so receivers
	                    		// that call getCurrentPlaylist see the new playlist.
	                    		Podcast24847_PlaylistManager.loadedPlaylist = playlist;
	                    		r.putExtra(Podcast24847_PlaylistManager.EXTRA_FILENAME, filename);
	                    		r.putExtra(Podcast24847_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                    		broadcastManager.sendBroadcast(r);
							}
						} else {
							Intent r = new Intent();
                    		r.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		r.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                    		// LOADING when the loader reported failure without throwing.
                    		r.putExtra(EXTRA_STATUS, status.name());
                    		r.putExtra(EXTRA_FILENAME, filename);
                    		broadcastManager.sendBroadcast(r);
						}	
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so every later step of this expansion uses the
				// same playlist.
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistID = oldPlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// False when the filename is empty or the flag is missing. A null filename
					// passes this check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist =  null;
					
					// A cancel that arrived before this point skips building the expanded playlist
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
			    		final Resources res = getResources();

			    		if (res != null) {
			    			expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
			    			if (expander != null) {
			    				final String[] files = res.getStringArray(filesResID);
			    				final String[] titles = res.getStringArray(titlesResID);
			    				final String[] descriptions = res.getStringArray(descriptionsResID);
			    				final String[] trackTypes = res.getStringArray(trackTypesResID);
			    				// carry the old playlist's details over to the expanded one
			    				expander.description = oldPlaylist.description;
			    				expander.author = oldPlaylist.author;
			    				expander.imageUrl = oldPlaylist.imageUrl;
			    				// The four string arrays come from the resource IDs in the intent,
			    				// and build() turns the expander's result into the new playlist.
			    				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
					}
                    // Cancellation during expand() wins over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError((String) null, oldPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before the shared reference is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
                    		final Intent r = new Intent();
                    		r.setAction(Podcast24847_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    		r.addCategory(Intent.CATEGORY_DEFAULT);
                    		Podcast24847_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    		r.putExtra(Podcast24847_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(r);
                    	}
                    	// The save runs in the same worker call after the broadcast, so EXPANDED
                    	// is followed by SAVING and then SAVED or ERROR_SAVING.
                    	if (shouldSave) {
                    		savePlaylist(expandedPlaylist, filename);
                    	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, oldPlaylistID);
					}
				} else {
					// No playlist had been loaded, so there is nothing to expand and no playlist
					// ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment. If it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

}
