/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a full playlist from the static currentPlaylist plus four string-array
 * resources, and SAVE writes currentPlaylist to a file. Each outcome goes out as a local
 * broadcast, and every status change is also committed to shared preferences, so readStatus and
 * the is… helpers can report progress to other code. CANCEL is acted on in onStartCommand on the
 * main thread, which sets volatile flags and cancels the live loader or expander that the worker
 * is using. EXPAND and SAVE need currentPlaylist to be set first, by a successful load or expand
 * broadcast or by setCurrentPlaylist.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24769_PlaylistManager
extends IntentService
{
	private static final String ACTIONPREFIX = 
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	
	private static final String EXTRA_PREFIX = 
		"uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.";	
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAXAGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESC_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * When set, EXPAND saves its output under EXTRA_FILENAME. The flag is ignored if that filename
	 * is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCASTPREFIX = 
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCASTPREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCASTPREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCASTPREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
		BROADCASTPREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCASTPREFIX + "PLAYLIST_SAVED";
	
	/**
	 * setStatus writes to this preferences file under the PREF_EXTRA_STATUS key, and the static
	 * readStatus reads it back, so callers can check status without holding this service.
	 */
	private static final String SHARED_PREFERENCES_NAME = 
		"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager";
	private static final String PREF_EXTRA_STATUS = 
		"STATUS";
	
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and each save replaces this field. onStartCommand and onDestroy cancel through it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND that this
	 * instance handles reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist. broadcastLoaded and broadcastExpanded replace it.
	 */
	private static Playlist currentPlaylist;
	

	public Podcast24769_PlaylistManager() {
		super("Podcast24769_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String playlistFileName) {
		Intent i = new Intent(ACTION_LOAD, null, c, Podcast24769_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
		// way is never reported STALE.
		i.putExtra(EXTRA_MAXAGE, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Runs on the main thread when the intent arrives, so a CANCEL reaches a task already running
	 * instead of waiting in the queue behind it. super still queues the intent, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() {
		// A pending or running loader is left alone during SAVING, so leaving the service does not
		// abort a write. An expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null  &&  (loader.isPending()  ||  loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
				
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			// load an existing playlist
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the max age is 24*3600*1000 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra(
					EXTRA_MAXAGE, 24*3600*1000);
			// A null or empty filename fails at once with ERROR_LOADING. broadcastError leaves out
			// a null filename.
			if (filename == null  ||  "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist p = loadPlaylist(filename, maxAge);
			
			// Checked after the load returns, so a cancel that came in during the load throws away
			// any playlist that was read.
			if (cancelled  
			||  loader != null  &&  loader.isCancelled()  
			||  expander != null  &&  expander.isCancelled()) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (p != null) {
				
				// successfully loaded this playlist
				
				broadcastLoaded(filename, p);
			}
			else {
				// p is null after a STALE, NOT_FOUND or ERROR_LOADING result, and the broadcast
				// carries that status name.
				broadcastNotLoaded(filename);
			}
			
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			// expand a playlist file
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local so that a concurrent setCurrentPlaylist cannot change the
			// input part way through.
			final Playlist input = currentPlaylist;
			if (input == null) {		// not set?
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String inputPlaylistId = input.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
			final String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = 
				! "".equals(savedFileName)
				&&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// output object to be returned
			
			Playlist outputPlaylist = null;
			
			if (cancelled) {
				
				// we've received a cancel intent
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, input.id);
			}
			else if (input != null) {
				
				Resources resources = getResources();
				
				if (resources != null) {
					// Kept in the field rather than a local so that CANCEL or onDestroy can stop
					// expand while it runs. The constructor takes only the id and title, so the
					// other fields are copied below.
					expander = new Playlist.PlaylistExpander(input.id, input.title);
				
					if (expander != null) {
						final String[] filesArray = resources.getStringArray(filesResId);
						final String[] titlesArray = resources.getStringArray(titlesResId);
						final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						final String[] typesArray = resources.getStringArray(typesResId);
						
						// copy fields on to the expander
						
						expander.description = input.description;
						expander.imageUrl = input.imageUrl;
						expander.author = input.author;
						
						// The four arrays go in order as files, titles, descriptions and types.
						// build() turns the expanded result into the output Playlist.
						outputPlaylist = expander.expand(
								filesArray, titlesArray, descriptionsArray, typesArray
								).build();
					}						
				}
			}
			
			// was the expander cancelled?
			
			if (expander != null  &&  expander.isCancelled()) {
				// Checked before the result, so a cancel during expansion throws away any playlist
				// that was built.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylistId);
				return;
			}
			
			if (outputPlaylist != null) {
				// successfully expanded playlist
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast. The save that follows uses
				// outputPlaylist directly, not currentPlaylist.
				AudioService.onPlaylistExpanded(outputPlaylist);
				broadcastExpanded(outputPlaylist);
				
				// if flagged in extra data to save after expanding...
				
				if (saveAfterExpanding) {
					savePlaylist(outputPlaylist, savedFileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inputPlaylistId);
			}
						
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and reports ERROR_SAVING when currentPlaylist or the
			// filename is null or empty.
			setStatus(PlaylistStatus.SAVING);
			final Playlist p = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null unless the load succeeds and is fresh enough. For example, with maxAge
	 * 86,400,000 and a stored timestamp 90,000,000 ms before now, age is 90,000,000, above maxAge,
	 * so the status becomes STALE and null comes back. A timestamp in the future gives a negative
	 * age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		
		// Stored in the field before load starts, so onStartCommand can mark it CANCELLED while
		// the file is being read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when the load started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// if was cancelled (decided was no longer needed), load no further
				
				if (! loader.isCancelled()  &&  ! loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0  &&  (age < 0  ||  age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					// FRESH is set and AudioService is told only after the playlist object has
					// been obtained.
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// other processing implied from a successful load
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it, which keeps a missing
				// file (NOT_FOUND) apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void broadcastLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before sendBroadcast, so a receiver that calls getCurrentPlaylist sees the
			// new playlist.
			currentPlaylist = p;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers why nothing was loaded.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastExpanded(Playlist p) {
		if (p != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers call setStatus before this method.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field serves this instance. The stored copy serves readStatus in other
		// components.
		status = newStatus;
		storeStatus(PREF_EXTRA_STATUS, newStatus);
	}
	
	private void storeStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				// commit writes synchronously, so the new status is stored before the step that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the preference is absent. Otherwise the stored name came from
	 * storeStatus and maps back through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_EXTRA_STATUS)) {
				String savedStatus = prefs.getString(PREF_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(savedStatus);
			}
		}
		return status;
	}
	
	/**
	 * The status is read from preferences each time, so these checks work without a reference to
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist savedPlaylist, String filename) {
		if (savedPlaylist != null  &&  filename != null  &&  ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a PlaylistLoader to use its save method. Putting it in
			// the field keeps onStartCommand's CANCEL able to reach it.
			loader = new Playlist.PlaylistLoader(savedPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path. An invalid argument or an IOException falls
				// through to ERROR_SAVING and an error broadcast.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				// will drop out of if block and set error status
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
