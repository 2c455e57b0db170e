/*
 * Runs playlist load, expand and save jobs as an IntentService: each request arrives as an Intent
 * whose action picks a branch of onHandleIntent on the worker thread, while a cancel request is
 * acted on at once in onStartCommand. Every step goes through setStatus, which keeps the status in
 * a volatile field and in private SharedPreferences, so the static helpers can read it without a
 * service instance. The current playlist sits in a static field that load, expand and save share.
 * Results go out as local broadcasts carrying the filename, playlist id or status.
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

public class Podcast24787_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Latest loader and expander, replaced for each job; volatile because onStartCommand and
	 * onDestroy cancel them from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Playlist shared across jobs and service instances: set by a successful load, replaced by an
	 * expand, read by expand and save. Being static, it outlives the service.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; load and expand check it before reporting
	 * success.
	 */
	private volatile boolean cancelled;
	
	//########################################################################
	
	public Podcast24787_PlaylistManager() {
		super("Podcast24787_PlaylistManager");
	}

	/**
	 * Builds a LOAD request. A max age of 0 turns off the freshness check in loadPlaylist, so any
	 * saved copy is accepted; leaving the extra out would give onHandleIntent's default of one day
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24787_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}
	
	/**
	 * The common start of every action and broadcast name built here, followed by a dot.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Returns the playlist only when it is fresh; when it is stale, missing, unreadable, failed or
	 * cancelled it returns null, and for the first three the reason is left in the status. A fresh
	 * playlist is also handed to AudioService before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		this.loader = loader;
		if (loader == null) { return null; }
		
		Playlist playlist = null;
		try {
			// Age is measured from before the load starts, so time spent reading the file is not
			// counted.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// && binds tighter than ||: a max age of 0 or less accepts any copy, otherwise the
				// age must lie in 0..maxAgeMillis. E.g. a max of one day (86,400,000 ms) and a
				// copy saved two days ago gives an age of 172,800,000, so the status is STALE and
				// null is returned.
				long age = now - loader.timestamp;
				// a negative age (saved "in the future") counts as stale
				if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
					playlist = loader.getPlaylist(this);							
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);						
				}
			}
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}		
	
	/**
	 * Reads the status persisted by setStatus, so other components can check progress without a
	 * bound service; with no stored value the answer is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Local broadcasts stay inside this process; broadcastManager is set in onCreate, so these
	 * helpers work only after it has run.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status name, so setStatus must come first for receivers to see why the
	 * job failed; a null filename or id is left out rather than sent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Lets other code install the playlist that a later EXPAND or SAVE request will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; success returns early after broadcasting
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
			this.loader = loader;
			if (loader == null) { return; }	
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every assignment of status in this class goes through here, so the field and the stored copy
	 * change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks read the stored status, so they reflect the last job of any instance, not only
	 * a running one.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	//########################################################################
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING so a save in progress is not interrupted; the expander
	 * is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {	
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time; each branch sets its
		// in-progress status first and returns when done.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive on the main thread while the load runs, so the flag,
					// loader and expander are all checked before any result is reported.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							processPlaylist(playlist, filename);
						}
						else {
							// Stale, missing and unreadable files end up here; the status extra
							// tells receivers which case it was.
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}	
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from an earlier LOAD or setCurrentPlaylist; with none,
				// ERROR_EXPANDING is reported with no id.
				Playlist playlist = loadedPlaylist;
			
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// get the supplied resource ids
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the extra is true and the filename is not the empty string;
					// savePlaylist checks the filename again.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						// expand the loaded playlist
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// get the resources
								String[] files = resources.getStringArray(filesResId);
								// All four array ids come from the intent, so callers must supply
								// each of them.
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// copy meta information
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								
								// expand!
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}//end expander non-null
						}//end resources non-null
					}//end else not cancelled
					
					// Checked before success, because onStartCommand or onDestroy may cancel the
					// expander from the main thread while it expands.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						// broadcast the expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						Intent result = new Intent();
						result.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded form.
						loadedPlaylist = expandedPlaylist;
						result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(result);
						
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion even if the save then fails.
						if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}//end loaded playlist non-null
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
				// is none.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			
			// cancelling is handled in onStartCommand
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}//end if intent non-null
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once rather
	 * than waiting behind the running job; the CANCEL intent is still queued, and onHandleIntent
	 * simply returns for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	
	    	if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
	    	if (expander != null) { expander.cancel(); }
	    	stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stores the playlist as current before broadcasting PLAYLIST_LOADED, so an EXPAND sent in
	 * response finds it.
	 */
	private void processPlaylist(Playlist playlist, String filename) {
		// broadcast the playlist				
		Intent result = new Intent();
		result.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_PLAYLIST_ID, (playlist != null) ? playlist.id : null);
		broadcastManager.sendBroadcast(result);
	}
	
	//########################################################################
	//########################################################################
	
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24787.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	/**
	 * Extras use a different prefix from the actions, so senders must use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	/**
	 * Key for the stored status, in the preferences file named by ACTION_PREFIX.
	 */
	private static final String STATUS = "STATUS";
	
}
