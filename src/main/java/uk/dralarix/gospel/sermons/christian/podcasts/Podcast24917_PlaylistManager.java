/*
 * An IntentService that handles load, expand and save requests for one playlist, one at a time on
 * its worker thread. Each step sets a status, which is kept in private shared preferences and also
 * sent in local broadcasts, so other components can poll it through the static readers. Load reads
 * a file through Playlist.PlaylistLoader and rejects it as stale past a maximum age. Expand adds
 * four string-array resources to the static currentPlaylist, so a load or setCurrentPlaylist must
 * come first, and it can save the result afterwards. Cancel is handled in onStartCommand on the
 * main thread, where it sets a flag and cancels the running tasks.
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

public class Podcast24917_PlaylistManager extends IntentService {
	
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fetchTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it outlives each service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist; it holds the last playlist loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * This is the in-memory copy of the last status, which setStatus mirrors to preferences; error
	 * and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast24917_PlaylistManager() {
		super("Podcast24917_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.";
	}
	
	//create an Intent for loading a playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Podcast24917_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests it only when
		// millisecs > 0; without this extra, onHandleIntent defaults to one day.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and is fresh enough, and null otherwise,
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed loader
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long millisecs) {
		Playlist result = null;
		fetchTask = new Playlist.PlaylistLoader();
		if (fetchTask==null) return result;
		try {
			// The time is taken before the load, so the age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			fetchTask.load(this, filename);
			if (fetchTask.isCancelled()||fetchTask.hasFailed()) return result;
			long age = now-fetchTask.timestamp;
			// For example, a max age of 86,400,000 ms and a file timestamp 90,000,000 ms old gives
			// STALE and null; a negative age, meaning a timestamp in the future, also counts as
			// stale.
			if (millisecs>0 && (age<0||age>millisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = fetchTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result); //send to audio service
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Reads the last status that any instance wrote, even after the service has stopped, and
	 * returns UNKNOWN when none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs!=null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast24917_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * The current status name lets receivers tell which failure happened; the filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast24917_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null) broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING before any file is
	 * touched. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING. The loader is stored
	 * in fetchTask, where onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fetchTask = new Playlist.PlaylistLoader(playlist);
		if (fetchTask==null) return;
		try {
			fetchTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs==null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit==null) return;
		edit.putString(key, status.name());
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		edit.commit();
	}

	/**
	 * Every status change goes through here, which keeps the field and the preferences in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any broadcast, and every handler broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled.
		if (status!=PlaylistStatus.SAVING && fetchTask!=null) {
			if ((fetchTask.isPending() || fetchTask.isRunning())) 
				fetchTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	
		if (expandTask!=null) {
			if ((expandTask.isPending() || expandTask.isRunning())) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		String action = intent.getAction();
		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// The one-day default applies only to intents built without this extra, since
			// createLoadIntent always puts 0.
			long maxage = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {         
				Playlist playlist = loadPlaylist(filename, maxage);
				// Cancellation is checked after the load, so a CANCEL that arrives during it gives
				// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
				if (cancelled || (fetchTask!=null && fetchTask.isCancelled()) || (expandTask!=null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist!=null) {
					if (playlist!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);	
						broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status sent here, such as STALE, NOT_FOUND or ERROR_LOADING, tells
					// receivers why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());	
					broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);	
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever an earlier load or setCurrentPlaylist left here.
			Playlist playlist = currentPlaylist;
			if (playlist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistid = playlist.id; 
			// A missing resource-id extra is passed on as 0.
			int filesresid = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesresid = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsresid = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int tracktypesresid = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a non-empty filename. A null filename still passes this
			// test, because "".equals(null) is false, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;			
			// A CANCEL received before this point skips the expansion, so expandedPlaylist stays
			// null.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {      
				expandedPlaylist = expandPlaylist(playlist, filesresid, titlesresid, descriptionsresid, tracktypesresid);
			}
			// Checked after expanding, so a cancel during expansion gives CANCELLED_EXPANDING and
			// ends the handling without a save.
			if (expandTask!=null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistid);
				return;
			}
			if (expandedPlaylist!=null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service gets the expanded playlist before the broadcast and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist!=null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
				// and then PLAYLIST_SAVED or an error.
				if (save) savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistid);
			}
		} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// The current playlist is saved; savePlaylist itself turns a null playlist or filename
			// into ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);		
		} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
			//cancelling is done in onStartCommand
		}
	}

	
	/**
	 * This runs on the main thread as each intent arrives, while onHandleIntent handles queued
	 * intents later on the worker thread. The cancelled flag stays set for the rest of this
	 * instance, so later intents it handles see the cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//a cancel request is handled here so it takes effect before the queued intents are processed
		if (intent!=null) {
			String action = intent.getAction();
			if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				cancelled = true;
				if (fetchTask!=null) {
					fetchTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask!=null) {
					expandTask.cancel();
				}
				// stopSelf without a start id stops the service whatever is still pending, which
				// leads to onDestroy.
				stopSelf();
			} 
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Builds an expander from the playlist's id and title and copies the description, category,
	 * author and image URL onto it. It expands with four parallel resource string arrays and
	 * returns the built result. The expander is stored in expandTask so a cancel can reach it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int tracktypesResId) {
		Playlist result = null;
		if (playlist==null) return result;
	    Resources resources = getResources();
	    if (resources!=null) {
	        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        if (expandTask!=null) {
	        	String[] files = resources.getStringArray(filesResId);
	        	String[] titles = resources.getStringArray(titlesResId);
	        	String[] descriptions = resources.getStringArray(descriptionsResId);
	        	String[] trackTypes = resources.getStringArray(tracktypesResId);
	        	expandTask.description = playlist.description;
	        	expandTask.category = playlist.category;
	        	expandTask.author = playlist.author;
        		expandTask.imageUrl = playlist.imageUrl;
        		result = expandTask.expand(files, titles, descriptions, trackTypes).build();
	        }
	    }
	    return result;
	}
	
}
