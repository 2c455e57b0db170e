/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each result through in-process LocalBroadcastManager broadcasts. The last
 * loaded or expanded playlist is kept in a static field, so expand and save act on whatever an
 * earlier load, expand or setCurrentPlaylist left there. Each status change goes both into a
 * volatile field and into SharedPreferences, so the static isExpanding-style checks can read it
 * without a service instance. Cancel intents are acted on in onStartCommand on the main thread.
 * There they set flags and cancel the running loader or expander, which onHandleIntent checks
 * after its work.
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

public class Podcast24825_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX_ = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.";
	private static final String EXTRA_PREFIX_ = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX_ + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX_ + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX_ + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX_ + "action.SAVE";
	
    public static final String BROADCAST_ERROR = ACTION_PREFIX_ + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_ + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_ + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_ + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID_ = EXTRA_PREFIX_ + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX_ + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID_ = EXTRA_PREFIX_ + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS_ = EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_ + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING_ = EXTRA_PREFIX_ + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX_ + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID_ = EXTRA_PREFIX_ + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID_ = EXTRA_PREFIX_ + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Derived by dropping the last character of the action prefix, so
	 * "...Podcast24825.PlaylistManager." becomes "...Podcast24825.PlaylistManager".
	 */
	public static final String PREFS_NAME_ = ACTION_PREFIX_.substring(0, ACTION_PREFIX_.length() - 1); // Strip trailing dot
	public static final String PREF_KEY_STATUS = "STATUS";
		
	/**
	 * Static, so it is shared by every instance of the service and kept across service restarts
	 * while the process lives; it is replaced only by a successful load, a successful expand or
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null; 
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the IntentService worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, so no broadcast helper may run before the service is created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
		
	public Podcast24825_PlaylistManager() {
		super("Podcast24825_PlaylistManager");
	}
	/**
	 * Carries the current status name so a receiver can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * A max age of 0 makes loadPlaylist accept saved data of any age, unlike an intent without the
	 * extra, which defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24825_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_, 0L);
		return intent;
	}
	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
	    return ACTION_PREFIX_;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Reads the persisted status rather than the instance field, so it works from any context; it
	 * gives UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));				
			}
		}		
		return status;
	}	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns null unless the load succeeded and the data is fresh enough. A missing file gives
	 * NOT_FOUND, an IOException gives ERROR_LOADING and stale data gives STALE, while a cancelled
	 * or failed loader leaves the caller's LOADING status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask != null) {
			try {
				// The time is taken before loading, so the age is measured against the start of
				// the load.
				long now = System.currentTimeMillis(); 
				playlistTask.load(this, filename);
				if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
					long age = now - playlistTask.timestamp;
					// With the one-day default of 86,400,000 ms, data saved 2 hours ago has an age
					// of 7,200,000 and is FRESH, while data saved 25 hours ago is STALE. A
					// negative age, from a timestamp in the future, is stale unless maxAgeMillis
					// is 0 or less.
					if (maxAgeMillis <= 0L  ||  (age >= 0L && age <= maxAgeMillis)) {															
						playlist = playlistTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it as
						// current and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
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
		}
		return playlist;
	}
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a save in progress is not cut off; an
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistTask != null  &&  (playlistTask.isPending() || playlistTask.isRunning())) {
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
			}
		}
		if (expandTask != null  &&  (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);		    	
		    	// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the intent has no
		    	// max-age extra.
		    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_, 24 * 60 * 60 * 1000L);
		    	// A null or empty filename skips loading and ends as ERROR_LOADING.
		    	if (filename != null  &&  !"".equals(filename)) {
			    	Playlist playlist = loadPlaylist(filename, maxAgeMillis );
			    	// If any cancel flag is set, the load ends as CANCELLED_LOADING and the
			    	// playlist, even if loaded, is neither stored nor broadcast.
			    	if (!this.cancelled && (playlistTask == null  ||  !playlistTask.isCancelled()) && (expandTask == null  ||  !expandTask.isCancelled())) {
			    		if (playlist != null) {
				    		if (playlist != null) {
					    		Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = playlist;
					    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    		broadcaster.sendBroadcast(broadcastIntent);
				    		}
		    			}
			    		else {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Here the status is STALE, NOT_FOUND, ERROR_LOADING or still LOADING,
				    		// which tells the receiver why no playlist came back.
				    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcaster.sendBroadcast(broadcastIntent);
			    		}
			    	}
			    	else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	}
		    	}
		    	else {
		    		// filename not provided
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	// Written first so isExpanding and isLoadingOrExpanding report true for the whole
		    	// expand.
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist sourcePlaylist = currentPlaylist;
		    	if (sourcePlaylist != null) {
		    		String playlistId = sourcePlaylist.id;
		        	// Each id must name a string-array resource; a missing extra gives 0.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_, 0);
		        	
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// An empty filename turns saving off, but a null one passes this test, and
		        	// savePlaylist then rejects it with ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_, false); 
		    		Playlist playlist = null;
					// A cancel received before expanding starts skips the expand entirely.
					if (this.cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null) {
			    		Resources resources = getResources();				
			    		if (resources != null) {
					    	// The expander starts from the source playlist's id and title; image,
					    	// author and category are copied across below so the expanded playlist
					    	// keeps them.
					    	expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					    	if (expandTask != null) {
						    	String[] files = resources.getStringArray(filesResId);
						    	String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.imageUrl = sourcePlaylist.imageUrl;
								expandTask.author = sourcePlaylist.author;
								expandTask.category = sourcePlaylist.category;
						    	playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					    	}					    	
			    		}
					}
			    	// A cancel that arrives during expand is seen through the expander's own
			    	// state, and the result is dropped.
			    	if (expandTask != null  &&  (expandTask.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
			    	else {
		        		if (playlist != null) {
		        			setStatus(PlaylistStatus.EXPANDED);
		        			// AudioService is given the expanded playlist. currentPlaylist becomes
		        			// the expanded one just below.
		        			AudioService.onPlaylistExpanded(playlist);
		    	    		if (playlist != null) {
		    		    		Intent broadcastIntent = new Intent();
		    		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    			currentPlaylist = playlist;
		    		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		    		broadcaster.sendBroadcast(broadcastIntent);	
		    	    		}        			
				        	// Saving runs after the expanded broadcast, so the final status
				        	// becomes SAVED or ERROR_SAVING rather than EXPANDED.
				        	if (saveAfterExpanding) {
				        		savePlaylist(playlist, filename);
				        	}
			        	}
		        		else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistId);			        			
		        		}
			    	}
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    }
		    else if (ACTION_SAVE.equals(action)) {
		    	// Saves whatever is current; a null playlist or missing filename ends as
		    	// ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	Playlist playlist = currentPlaylist;
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
		    }
		    else if (ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    }
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs at once on the main thread, whereas
			// onHandleIntent would only see the cancel after the running job ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistTask != null) {
		        	// The loader is cancelled by writing its state field directly, which its
		        	// isCancelled check then reports.
		        	playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The superclass is still called for every intent, including cancel, so IntentService
		// queues it as usual.
		return super.onStartCommand(intent, flags, startId);
	}
	private void putPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast and other components reading it see the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Lets other code install a playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast24825_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * The happy path returns after SAVED and the saved broadcast. Bad input or an IOException
	 * falls through to ERROR_SAVING and an error broadcast, so exactly one of the two is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistTask so onDestroy, seeing SAVING, leaves this save running.
			playlistTask = new Playlist.PlaylistLoader(playlist); 
			if (playlistTask == null) {
				return;
			}
			try {
		    	playlistTask.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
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
	 * The field feeds this instance's broadcasts; the preference feeds the static status checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putPreference(PREF_KEY_STATUS, status);
	}
}
