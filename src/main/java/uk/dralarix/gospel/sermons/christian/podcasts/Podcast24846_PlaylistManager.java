/*
 * An IntentService that loads a playlist from a file, expands the current playlist from four
 * string-array resources, and saves a playlist back to a file, each requested by an Intent action
 * and run one at a time on its worker thread. Results go out as local broadcasts, and the loaded
 * or expanded playlist is kept in the static currentPlaylist for other components to read. Every
 * status change is written to private SharedPreferences, so the static helpers can check progress
 * without a service instance. Cancellation is caught in onStartCommand, which sets volatile flags
 * that the worker thread checks after loading or expanding.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Manages the loading, expanding and saving of the playlist
 *
 */

public class Podcast24846_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every result, error and save notice is sent through it, so these
	 * broadcasts stay inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS,
	 * while other classes read the stored copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Podcast24846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
	
		return intent;
	}
	
	/**
	 * Hold the operation in progress so that a cancel or onDestroy on the main thread can stop it;
	 * savePlaylist also puts its writing loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Podcast24846_PlaylistManager()
	{
		super("Podcast24846_PlaylistManager");
	}
	
	public static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager.";
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = EXTRA_PREFIX +  "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +  "extra.MAX_AGE_MILLISECS";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX +  "extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Shared across the process: set after a successful load or expand, and read by EXPAND and
	 * SAVE as their input.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Reads the status stored by saveStatusPref and returns UNKNOWN when nothing has been stored
	 * yet; valueOf throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING.equals(readStatus(context)));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status));
	}
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + 
		"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + 
		"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + 
		"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
		"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		
	public static final String ACTION_CANCEL = ACTION_PREFIX +  "action.CANCEL";

	@Override 
	public void onCreate() { 
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override 	
	public void onDestroy() { 
		// While SAVING, loader holds the write started by savePlaylist, so it is left to finish;
		// any other running or pending load is marked CANCELLED.
		if (false == PlaylistStatus.SAVING.equals(status) &&
				loader != null && (loader.isRunning() ||
				loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		if (expander != null && (expander.isRunning() ||
				expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Used only when a LOAD intent carries no max-age extra; createLoadIntent always supplies 0
	 * instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; 
	
	/**
	 * Updates the field first and then stores it synchronously, so a broadcast sent right
	 * afterwards carries the same status that the static helpers will read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREF_KEY_STATUS, status);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSeconds = intent.
					getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Broadcast the appropriate response depending upon whether or not 
					// cancel all was pressed.
					if (cancelled || (loader != null && loader.isCancelled()) ||
								(expander != null && expander.isCancelled())) {
						// Any of the three cancel signals wins over a loaded playlist, so a
						// cancelled load is never published even if it finished.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the loaded playlist so the user can access it from the UI.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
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
				// The local copy shadows the static field, so the rest of this branch works on one
				// snapshot even if setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Podcast24846_PlaylistManager.currentPlaylist;
				String id = null;
				Playlist playlist = null;
				
				if (currentPlaylist != null) {
					id = currentPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the extra asks for it and the filename is not
					// empty; a null filename still passes this test and ends in ERROR_SAVING
					// inside savePlaylist.
					final boolean saveAfterExpanding = false == "".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Check if the user clicked Cancel All while we were expanding
					// and terminate quickly if necessary.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
					}
					else if (currentPlaylist == null) 
						playlist = null;
					else {
						final Resources resources = getResources();
						
						if (resources != null) {
							// Kept in the field before expanding so that a cancel arriving on the
							// main thread can reach it.
							expander = new Playlist.PlaylistExpander 
								(currentPlaylist.id, currentPlaylist.title);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								// The arrays are handed to expand in files, titles, descriptions,
								// track-types order, and build yields the new Playlist.
								playlist = expander.
									expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check if the user clicked Cancel All while we were expanding
					// and broadcast an error if necessary.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the expanded playlist so the user can access it from the UI.
							Podcast24846_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs on the same worker thread, so after the expanded broadcast the
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No playlist has been loaded, so there is nothing to expand; id is still null
					// and the error carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}			
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Podcast24846_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the request being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null)
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
		    	// Stopping the service leads to onDestroy, which repeats the cancellation for any
		    	// running or pending expander, and for the loader unless a save is under way.
		    	stopSelf();
		    }
		}

	    // The superclass still queues the cancel intent, and onHandleIntent treats it as a no-op.
	    return super.onStartCommand(intent, flags, startId);
		
	}

	/**
	 * Returns the playlist only when it loaded, was neither cancelled nor failed, and is fresh
	 * enough; otherwise returns null and records the reason as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		PlaylistStatus newState = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
				
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long loadedTimeMillis = loader.timestamp;
					final long ageInMilliSeconds = currentTimeMillis - loadedTimeMillis;
					
					// Example: with the default one-day limit of 86,400,000 ms, a file stamped
					// 90,000,000 ms ago is STALE; a timestamp later than now gives a negative age
					// and is also STALE; a limit of 0 skips the test.
					if (maxAgeMilliSeconds > 0 && (ageInMilliSeconds < 0 ||
							ageInMilliSeconds > maxAgeMilliSeconds)) {
						// playlist is too old
						newState = PlaylistStatus.STALE;
					}
					else {
						// FRESH is set here directly, while failure states go through newState at
						// the end, so only one of them is stored.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);

					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file becomes NOT_FOUND rather than ERROR_LOADING.
				newState = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				
				newState = PlaylistStatus.ERROR_LOADING;
			}
		}
		
		if (newState != null) 
			setStatus(newState);
		
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise ERROR_SAVING is broadcast with
	 * the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader marks this write as the operation that onDestroy leaves alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
		
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Receivers tell cancellation from failure by EXTRA_STATUS; load and save errors pass a
	 * filename, expand errors pass the playlist id.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS"; 
	/**
	 * Called only from setStatus on the worker thread, so waiting for the write does not hold up
	 * the UI.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
			
				// Save synchronously.
				prefsEditor.commit();
			}
		}
	}
}
