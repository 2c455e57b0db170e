/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist from a
 * file, expands the current playlist with tracks from string-array resources, and saves it. Each
 * job records its progress through setStatus, which keeps it in a field and also writes it to
 * shared preferences under "STATUS". That lets the static helpers such as isLoadingOrExpanding
 * check progress from any Context. Results go out as local broadcasts. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which the expand and save jobs then read, so a
 * load or setCurrentPlaylist must come first. A cancel request is handled in onStartCommand on the
 * main thread, which sets flags that the worker checks between steps.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39667_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and the static getters and setters
	 * can reach it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
	 * clears it again.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	// Create Load Intent
	static Intent createLoadIntent(Context context, String filename){
		// Sets max age to 0, which makes loadPlaylist skip the age check, so the file is used
		// however old it is. Without this extra, onHandleIntent falls back to one day.
		return new Intent(ACTION_LOAD,null,context,Podcast39667_PlaylistManager.class)
		.putExtra(EXTRA_FILENAME, filename)
		.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
	}
	// Get Action Prefix
	public static String getActionPrefix(){
		// The action and broadcast names start with this string. The extra keys do not, because
		// they lack the Podcast39667 part.
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.";
	}
	// Load Playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		// Returns null when the loader is cancelled or fails, when the data is stale, when the
		// file is missing, or on an I/O error. Only a success publishes a playlist to
		// AudioService. After a cancel or failure the caller's LOADING status is left in place.
		Playlist playlist = null;
		
		loadTask = new Playlist.PlaylistLoader();
		
		if (loadTask != null){
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long time = System.currentTimeMillis();
				loadTask.load(this,filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()){
					;//nothing to do
				}else {
				long age = time - loadTask.timestamp;
				// With maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000 >
				// 86400000, so the result is STALE and null. A negative age means the timestamp is
				// in the future, which also counts as stale. A maxAge of 0 or less turns the check
				// off.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {//too old, or age negative
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				}
			}catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException x){
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	// Read Status
	static  PlaylistStatus readStatus(ContextWrapper c){
		// Gives UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws if the
		// stored text is not an enum constant name.
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final String name = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager";
		// This is the same preference file that saveStatus writes, which is how the worker's
		// progress reaches these static readers.
		SharedPreferences settings = c.getSharedPreferences(name, Context.MODE_PRIVATE);
		if(settings != null){
			if(settings.contains("STATUS")) {
				String lps = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ps = PlaylistStatus.valueOf(lps);
			}
		}
		return ps ;
	}
	// Send Saved Broadcast
	private void sendSavedBroadcast(String filename){
		final String action = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_SAVED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	// Send Error Broadcast
	private void sendErrorBroadcast(String filename, String playlistId) {
		final String action = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed. The filename and playlist id are
		// added only when they are not null.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		broadcaster.sendBroadcast(intent);
	}
	// Save Status
	private void saveStatus(String name, PlaylistStatus ps){
		final String fileName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager";
		SharedPreferences settings = getSharedPreferences(fileName, MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		String sps = ps.name();
		editor.putString(name, sps);
		// commit writes synchronously, so a readStatus right after setStatus sees the new value.
		editor.commit();
	}
	// Set Current Playlist
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	// Save Playlist
	private void savePlaylist(Playlist playlist, String filename){
		// Rejects a missing playlist and a null or empty filename before anything is written.
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loadTask field for the saver. onDestroy leaves it alone while status is
		// SAVING, so a running save is not cut off.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if(loadTask == null) return;
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}

	}

	// Set Status
	private void setStatus(PlaylistStatus ps){
		// Updates the in-memory field used by broadcasts, then the persisted copy used by the
		// static checks.
		status = ps;
		saveStatus("STATUS", ps);
	}
	// Get Current Playlist
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	// Is Expanding?
	static boolean isExpanding(ContextWrapper c){
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	// Is Loading Or Expanding
	static boolean isLoadingOrExpanding(ContextWrapper c){
		PlaylistStatus rstatus = readStatus(c);
		return (rstatus == PlaylistStatus.LOADING ) || (rstatus == PlaylistStatus.EXPANDING);
	}
	// Is Saving Or Expanding
	static boolean isSavingOrExpanding(ContextWrapper c){
		PlaylistStatus rstatus = readStatus(c);
		return (rstatus == PlaylistStatus.SAVING ) || (rstatus == PlaylistStatus.EXPANDING);
	}
	// On Create
	@Override public void onCreate(){
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	// On Destroy
	@Override public void onDestroy(){
			// A load that is running or pending is stopped by setting its state directly. An
			// expansion is stopped through cancel().
			if (status != PlaylistStatus.SAVING && loadTask != null) {
				if (loadTask.isRunning() || loadTask.isPending()) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		if(expandTask != null){
			if (expandTask.isRunning() || expandTask.isPending()){
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	// On Handle Intent
	@Override protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		final String action = intent.getAction();

	// Load Action Part 1
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole job.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// one day = 24*60*60*1000 = 86400000
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L*60L*60L*1000L);
			if (filename == null || "".equals(filename) ){
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after the load returns. A cancel from either flag or from either task wins
			// over any result, and the playlist is not published.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if(playlist != null){

				if ( playlist != null ){
					final String actionB = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_LOADED";
					Intent broadcast = new Intent();
					broadcast.setAction(actionB);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so receivers calling getCurrentPlaylist
					// get the new playlist.
					currentPlaylist = playlist;

					broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			}
			// Reached when loadPlaylist returned null. The status extra carries the reason: STALE,
			// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed without throwing.
			final String actionB = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			Intent broadcast = new Intent();
			broadcast.setAction(actionB);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
			broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcast);
	// Expand Action Part 2
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null,null);
				return;
			}
			// Kept so that error broadcasts after a failed expansion still name the source
			// playlist.
			final String oldPlaylistIdGuid = playlist.id;
			// These ids default to 0. getStringArray throws Resources.NotFoundException for 0, so
			// the caller must supply all four ids.
			final int filesResID	= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID"		, 0);
			final int titlesResID 	= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descrsResID 	= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trkTypesResID = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, but savePlaylist then rejects it and
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = (! "".equals(filename)) &&
					intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			final Playlist newPlaylist;
			// A cancel that arrived before expansion started skips the resource work entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				newPlaylist = null;
			} else if (playlist != null) {
				Resources res = getResources();

				if(res == null) {
					newPlaylist = null;
				}else{
					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expandTask == null) {
						newPlaylist = null;
					} else {
						final String[] filenames = res.getStringArray(filesResID);
						final String[] trackTitles = res.getStringArray(titlesResID);
						final String[] descriptions = res.getStringArray(descrsResID);
						final String[] trackTypes = res.getStringArray(trkTypesResID);
						// Author, image URL and description are copied from the source playlist
						// into the expander before expand(...).build() creates the new playlist.
						Playlist.PlaylistExpander task = expandTask;
						task.author = playlist.author;
						task.imageUrl = playlist.imageUrl;
						task.description = playlist.description;
						Playlist expandedPlaylist = task.expand(filenames, trackTitles, descriptions, trackTypes).build();
						newPlaylist = expandedPlaylist;
					}
				}
			}else newPlaylist = null;
			// A cancel during expansion takes priority over a built playlist, which is then
			// dropped.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, oldPlaylistIdGuid);
			}else if(newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the playlist before it replaces currentPlaylist and
				// before the broadcast is sent.
				AudioService.onPlaylistExpanded(newPlaylist);
				if(newPlaylist != null) {
					final String actionB = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
					Intent broadcast = new Intent();
					broadcast.setAction(actionB);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist ;
					broadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
							currentPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Runs on the same worker thread, so status moves from EXPANDED to SAVING, then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
			}else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, oldPlaylistIdGuid);
			}
	// Save Action Part 3
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist the last load, expand or setCurrentPlaylist left in place.
			Playlist playlist = currentPlaylist;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
				return;
			}
			savePlaylist(playlist, filename);
	// Cancel Action
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that is
		// already running. super still queues the CANCEL intent, and onHandleIntent ignores it.
		// stopSelf leads to onDestroy, which checks both tasks again.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;

			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expandTask != null){
				expandTask.cancel();
			}
			this.stopSelf(); // stop the service; onDestroy will be called
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Podcast39667_PlaylistManager(){ super("Podcast39667_PlaylistManager");}
}
