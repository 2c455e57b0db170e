/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a status through setStatus,
 * which keeps it in a volatile field and also commits it to private shared preferences, so the
 * static helpers such as isLoadingOrExpanding can query it from any context. Results go out as
 * local broadcasts that carry the filename, the playlist id or the status name. The playlist lives
 * in a static field shared by all instances, so an expand or save request works only after a load
 * or an earlier expand has set it. A cancel intent is acted on in onStartCommand on the calling
 * thread, before it is queued.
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

public class Podcast24923_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load and on every save, so after a save it refers to the saving loader. It
	 * is volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Holds the expander of the most recent expand request, so onStartCommand and onDestroy can
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a cancel intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this value's name, so it must be set before
	 * either is called.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives and
	 * other classes can read it through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Podcast24923_PlaylistManager() {
		super("Podcast24923_PlaylistManager");
		// This default exists only in memory; preferences are written at the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service context is attached by onCreate but not in the constructor, and the manager
		// must exist before any broadcast is sent.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManager_ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
	            // A missing extra gives the one-day default, and a value of 0 or less turns off
	            // the age check in loadPlaylist.
	            long maxAge = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, PlaylistManager_DEFAULT_MAX_AGE_MILLISECS);
	            Playlist newPlaylist = null;
	            // A null or empty filename is reported as ERROR_LOADING and the loader is never
	            // created.
	            if (filename != null && !"".equals(filename)) {
		            newPlaylist = loadPlaylist(filename, maxAge);
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	            }
	            // Cancellation is checked after the load returns, so a cancel that arrives
	            // mid-load discards whatever was read. expandTask still refers to the last expand,
	            // so a cancelled earlier expand also makes this load report cancelled.
	            if (cancelled || (loadTask != null && loadTask.isCancelled())
	            		|| (expandTask != null && expandTask.isCancelled()))
	            {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	            }
	            else if (newPlaylist != null)
	            {
	            	if (newPlaylist != null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Stored before the broadcast is sent, so receivers that call
	            		// getCurrentPlaylist see the new playlist.
	            		setCurrentPlaylist(newPlaylist);
	            		broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
	            		broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, newPlaylist.id);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            }
	            else
	            {
	            	// broadcast failure to load in this case
	    			Intent broadcastIntent = new Intent();
	    	        // Reached when loadPlaylist returned null without cancellation. The status it
	    	        // left is sent: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
	    	        // loader reported failure without throwing.
	    	        broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        broadcastIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
	    	        broadcastManager.sendBroadcast(broadcastIntent);
	            }

	        }
			else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            Playlist newPlaylist = null;
	        	// Expansion builds on the static current playlist, so without an earlier
	        	// successful load the error broadcast carries neither filename nor id.
	        	Playlist oldPlaylist = getCurrentPlaylist();
	        	if (oldPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	
	        	// Captured so that the error broadcasts below can name the playlist.
	        	String playlistId = oldPlaylist.id;
	        	// The four ids must name string-array resources, and a missing extra gives 0.
	        	int filesRes = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
	        	int titlesRes = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
	        	int descsRes = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int autoRes = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
	        	// Saving needs both the flag and a filename other than empty; savePlaylist itself
	        	// turns a null filename into ERROR_SAVING.
	        	boolean save = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);

	        	// A cancel intent received earlier by this instance stops the expand before any
	        	// resources are read.
	        	if (cancelled)
	            {
	        		newPlaylist = null;
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, oldPlaylist.id);
	            }
	            else if (oldPlaylist == null)
	            {
	            	newPlaylist = null;
	            }
	        	else
	        	{
	        		Resources resources = getResources();
	        		if (resources != null) {
	        			// A new expander is made for each request and stored in the volatile field
	        			// before expand runs, so a cancel intent that arrives during expansion can
	        			// reach it. It starts from the old playlist's id and title.
	        			expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
	    	            if (expandTask != null) {
	    	            	String[] files = resources.getStringArray(filesRes);
	    	            	String[] titles = resources.getStringArray(titlesRes);
	    	            	String[] descs = resources.getStringArray(descsRes);
	    	            	String[] autos = resources.getStringArray(autoRes);
	    	            	expandTask.description = oldPlaylist.description;
	    	            	expandTask.author = oldPlaylist.author;
	    	            	expandTask.imageUrl = oldPlaylist.imageUrl;
	    	            	// The arrays are read from the resource ids passed in the intent, and
	    	            	// build turns the expanded result into the new playlist.
	    	            	newPlaylist = expandTask.expand(files, titles, descs, autos).build();
	    	            }
	        		}
	        	}
	            // Checked after expand returns, so a cancel that arrives during expansion discards
	            // the result.
	            if (expandTask != null && expandTask.isCancelled())
	            {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	            }
	            else if (newPlaylist != null)
	            {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// just tell the audio service the playlist has been changed
	            	AudioService.onPlaylistExpanded(newPlaylist);
	            	if (newPlaylist != null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Replaces the static playlist that later expand and save requests start
	            		// from.
	            		setCurrentPlaylist(newPlaylist);
	            		broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, newPlaylist.id);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            	// Sent after the expanded broadcast, so SAVED or ERROR_SAVING follows it.
	            	if (save)
	            		savePlaylist(newPlaylist, filename);
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	            }
	        } else if (PlaylistManager_ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever playlist is current; with no playlist or no filename,
	        	// savePlaylist reports ERROR_SAVING.
	        	Playlist newPlaylist = getCurrentPlaylist();
	        	String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
        		savePlaylist(newPlaylist, filename);
	        } else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
	        	// handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if this is a cancellation intent, stop any running tasks
		if (intent != null && PlaylistManager_ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs on the main thread while the worker may still be inside a load or expand,
			// and the volatile fields let the worker see the cancel at its next check. The intent
			// still goes on to super and is queued, where onHandleIntent ignores it.
			cancelled = true;
			if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask != null) expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save reuses loadTask, so while the status is SAVING the save is left running and only
		// a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
	 * is within maxAgeMillisecs of now. Otherwise it returns null and sets STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged on failure or cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loadTask = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loadTask != null)
		{
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
	            if (!loadTask.isCancelled() && !loadTask.hasFailed())
		        {
		            long age = now - loadTask.timestamp;
		            // With a maxAge of 86,400,000 and a timestamp 90,000,000 ms before now, the
		            // age exceeds the limit and the playlist is STALE. A timestamp later than now
		            // gives a negative age and is also stale, and a maxAge of 0 skips the check.
		            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		            	result = null;
		    			setStatus(PlaylistStatus.STALE);
		            }
		            else
		            {
		    			result = loadTask.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// The audio service is told here, before onHandleIntent checks for
		    			// cancellation and broadcasts.
		    			AudioService.onPlaylistLoaded(result);
		            }
		        }
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
	 * filename, or an IOException gives ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean result = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loadTask here is why onDestroy checks for the SAVING status before
			// cancelling it.
			loadTask = new Playlist.PlaylistLoader(pl);
			if (loadTask != null)
			{
				try {
					loadTask.save(this, filename);
					result = true;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (result) {
			setStatus(PlaylistStatus.SAVED);	
			broadcastPlaylistSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously on this worker thread, so readStatus in any component sees
		// the change at once.
		saveStatus(PLAYLIST_MANAGER_PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistManager_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent, but filename and id are added only when non-null, so
		// receivers must treat both as optional.
		broadcastIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if (spEditor != null) {
            	spEditor.putString(key, value.name());
                spEditor.commit();
            }
        }
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PlaylistManager_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}
	
	public static String getActionPrefix() {
		return PlaylistManager_ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		// Null until a load or an expand succeeds in this process.
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent test = new Intent(PlaylistManager_ACTION_LOAD, null, context, Podcast24923_PlaylistManager.class);
		test.putExtra(PlaylistManager_EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check, so any file that is read successfully is
		// used.
		test.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
		return test;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than the field, so callers get an answer
		// without holding a service instance.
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
	
	private static final String PlaylistManager_PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager";
	private static final String PlaylistManager_ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.";
	private static final String PlaylistManager_ACTION_LOAD = PlaylistManager_ACTION_PREFIX + "action.LOAD";
	private static final String PlaylistManager_ACTION_EXPAND = PlaylistManager_ACTION_PREFIX + "action.EXPAND";
	private static final String PlaylistManager_ACTION_SAVE = PlaylistManager_ACTION_PREFIX + "action.SAVE";
	private static final String PlaylistManager_ACTION_CANCEL = PlaylistManager_ACTION_PREFIX + "action.CANCEL";
    public static final String PlaylistManager_EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    public static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PlaylistManager_EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    public static final String PlaylistManager_EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PlaylistManager_EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	public static final String PlaylistManager_EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final long PlaylistManager_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day
	
	private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistManager_BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.ERROR";

	/**
	 * setStatus stores the status name under this key in the preference file named by
	 * PlaylistManager_PREFS_NAME.
	 */
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
}
