/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static helpers can read progress from any context. A loaded
 * or expanded playlist is kept in a static field shared across instances, and EXPAND and SAVE work
 * on that field. A LOAD request or a setCurrentPlaylist call must therefore come first. CANCEL
 * requests take effect in onStartCommand, flagging the running loader or expander instead of
 * waiting in the queue.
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
 *  An IntentService subclass for handling asynchronous task requests in
 *  a service on a separate handler thread.
 */

public class Podcast24802_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix, and getActionPrefix returns
	 * the prefix to callers.
	 */
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * setStatus stores the status under the resulting name, and readStatus reads it from there.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,  ACTION_PREFIX.length() - 1); //Remove the trailing '.'
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Set in onCreate, and every broadcast method uses it, so none of them may run before the
	 * service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent changes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the current playlist outlives each service instance and stays available to later
	 * requests and to getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Only a CANCEL intent in onStartCommand sets this; LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled = false;

	public Podcast24802_PlaylistManager() {
		super("Podcast24802_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored copy is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String fileName){
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast24802_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * Uses a new PlaylistLoader held in store so a cancel can reach it. Returns null on cancel or
	 * loader failure (leaving the status the caller set), when stale (STALE), or on an exception
	 * (NOT_FOUND or ERROR_LOADING). Only a successful load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis){
		store = new Playlist.PlaylistLoader();
		if (store == null) return null;
		
		Playlist list = null;
		
		try {
			// Taken before the load, so time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			store.load(this, fileName);
			// Should get a null playlist on cancel
			if (store.isCancelled() || store.hasFailed()){
				return null;
			}

			long timeSince = now - store.timestamp;
			// A positive max age turns the check on, and a timestamp in the future also counts as
			// stale; for example, a max age of 86,400,000 ms and a copy saved 90,000,000 ms ago
			// gives STALE and null.
			if (maxAgeMillis > 0 && (timeSince < 0 || timeSince > maxAgeMillis)){
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			list = store.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(list);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe){
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return list;
	}
	
	/**
	 * Returns the status setStatus last persisted, or UNKNOWN if none is stored; it needs only a
	 * ContextWrapper, not a running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains(PREF_PLAYLIST_STATUS)){
			status = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Also makes the playlist current, so a later EXPAND or SAVE works on it; receivers get only
	 * the file name and id, and the object itself is reachable through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistNotLoaded(String fileName){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers why nothing loaded, such as STALE or NOT_FOUND.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);		
	}

	private void broadcastPlaylistSaved(String fileName){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * Either argument may be null and is then left out, while the status extra is always sent and
	 * names the failure.
	 */
	private void broadcastError(String fileName, String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
	 */
	private void saveStatus(String propertyName, PlaylistStatus status){
		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs == null) return;

		SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
		if (playlistEditor == null) return;

		playlistEditor.putString(propertyName, status.name());
		playlistEditor.commit();
	}
	
	/**
	 * Lets other code make a playlist current for EXPAND or SAVE without a LOAD request.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING; otherwise a loader
	 * wrapping the playlist writes it, and either SAVED or an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) return;

		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException ioe){
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		saveStatus(PREF_PLAYLIST_STATUS, status);	
	}
	
	static Playlist getCurrentPlaylist(){
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last step any instance
	 * recorded, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx){
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx){
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx){
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())){
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null){
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, but createLoadIntent always sends 0, which
				// turns the check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel that arrived during
					// the load wins even if a playlist came back.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())){
						//Operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}else if (result != null){
						//raise event
						broadcastPlaylistLoaded(result, fileName);
					} else {
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a current playlist from a LOAD or setCurrentPlaylist, and without
				// one it fails with ERROR_EXPANDING.
				final Playlist compactedPlaylist = getCurrentPlaylist();
				if (compactedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = compactedPlaylist.id;
				// The four ids name parallel string-array resources that are passed to expand in
				// this order, and missing extras default to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the flag and a name that is not empty; a null name still
				// passes here, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (compactedPlaylist != null){
					Resources res = getResources();
					if (res != null){
						// Stored in the field before expanding, so a CANCEL handled on the main
						// thread can reach it.
						expander = new Playlist.PlaylistExpander(compactedPlaylist.id, compactedPlaylist.title);
						final String[] fileNames;
						final String[] titles;
						final String[] descriptions;
						final String[] trackTypes;
						if (expander != null) {
							fileNames = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// The playlist's description, image, author and category carry over
							// to the expanded list.
							expander.description = compactedPlaylist.description;
							expander.imageUrl = compactedPlaylist.imageUrl;
							expander.author = compactedPlaylist.author;
							expander.category = compactedPlaylist.category;
							expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion wins over a playlist that was built anyway.
				if (expander != null && expander.isCancelled()){
					//Operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null){
					//raise event
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told first, and then the expanded playlist replaces the
					// compacted one as current.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null){
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);		
					}
					
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current, loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
		
			// onStartCommand runs on the main thread as each intent arrives, before it is queued
			// for onHandleIntent, so a CANCEL acts at once on the running loader or expander.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
