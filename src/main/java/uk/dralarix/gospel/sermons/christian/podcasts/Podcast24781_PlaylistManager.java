/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. Every step records a
 * PlaylistStatus twice: in a volatile field and in a private SharedPreferences file, so the static
 * helpers such as readStatus can answer for other components without a reference to the service. A
 * successful load or expand becomes the static current playlist, which a later EXPAND or SAVE
 * intent reads, so EXPAND fails unless a playlist has already been set. Cancellation arrives
 * through onStartCommand on the main thread, which raises a flag and marks the active loader or
 * expander cancelled so the worker can report a CANCELLED_* status afterwards.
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

public class Podcast24781_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with the static callers; it is
	 * set only by the two broadcast helpers, never by loadPlaylist itself.
	 */
	private static Playlist currentPlaylist;

	public Podcast24781_PlaylistManager() {
        super("Podcast24781_PlaylistManager");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.LOAD".equals(action)) {
			// Set before the filename is checked, so isLoadingOrExpanding reports true for the
			// whole request, including the error path.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent always passes 0,
			// which turns the age check in loadPlaylist off.
			long maxAgeMillis = intent.getLongExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// A null or empty name fails at once with ERROR_LOADING; broadcastError then omits the
			// FILENAME extra when the name is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist;
			playlist = loadPlaylist(filename,maxAgeMillis);
			
			// Checked after the load whatever it returned, so a cancel that lands mid-load reports
			// CANCELLED_LOADING even when a playlist came back.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
				(playlistExpander != null && playlistExpander.isCancelled())) { 
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// broadcastPlaylistLoaded also makes the playlist current; a null result covers STALE,
			// NOT_FOUND, ERROR_LOADING and a failed load, and the not-loaded broadcast carries
			// that status.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
				return;
			} else {
				broadcastPlaylistNotLoaded(filename);
				return;
			}
			
		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the in-memory current playlist, not on a file, so a LOAD or earlier
			// EXPAND must have succeeded first.
			Playlist originalPlaylist = getCurrentPlaylist();
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expansion so the error broadcasts below can still name the source
			// playlist.
			String originalPlaylistId = originalPlaylist.id;
			Playlist outputPlaylist = null;
			Resources res;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			boolean saveAfterExpanding = false;
			// Each id defaults to 0 when absent; the four string arrays are read from resources
			// and handed to expand together.
			int sound_files_array_id = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
			int sound_titles_array_id = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
			int sound_descriptions_array_id = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int sound_track_types_array_id = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// Saving needs both the flag and a name that is not empty; a null name passes this
			// test, but savePlaylist then ends in ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				saveAfterExpanding = true;
			}
			
			if (cancelled) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
			} else if (originalPlaylist != null && 
					(res = getResources()) != null) {
				// Stored in the field, not a local, so onStartCommand and onDestroy can cancel it
				// while expand runs; description, imageUrl and author are copied from the original
				// onto the expander before expanding.
				playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.title);
				if (playlistExpander != null) {
					files = res.getStringArray(sound_files_array_id);
					titles = res.getStringArray(sound_titles_array_id);
					descriptions = res.getStringArray(sound_descriptions_array_id);
					trackTypes = res.getStringArray(sound_track_types_array_id);
					playlistExpander.description = originalPlaylist.description;
					playlistExpander.imageUrl = originalPlaylist.imageUrl;
					playlistExpander.author = originalPlaylist.author;
					outputPlaylist = playlistExpander.
							expand(files,titles,descriptions,trackTypes).build();
				}
			}
			// A cancel during expansion wins over any output, so a built playlist is dropped
			// rather than broadcast.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			} else if (outputPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before the broadcast makes it the
				// current playlist.
				AudioService.onPlaylistExpanded(outputPlaylist);
				broadcastPlaylistExpanded(outputPlaylist);
				if (saveAfterExpanding) {
					// The save runs after the expanded broadcast, so receivers first see EXPANDED
					// and the status then moves on to SAVING and SAVED or ERROR_SAVING.
					savePlaylist(outputPlaylist,filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current; with none, or with a null or empty name,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(Podcast24781_PlaylistManager.getCurrentPlaylist(),filename);
		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		} 
	}
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it within an instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted value and is what the error and not-loaded broadcasts report.
	 */
	private volatile PlaylistStatus status = 
			PlaylistStatus.UNKNOWN;

	/**
	 * Shared by loading and saving, each of which replaces it; volatile because the main thread
	 * reads it to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, the expander through
					// its cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load or expand that is pending or running is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null 
					&& 
					(playlistLoader.isRunning() || 
					playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())
				) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
		
	/**
	 * Max age 0 means loadPlaylist accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load_playlist_intent = null;
			load_playlist_intent = 
					new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.LOAD",
							null,context,
							Podcast24781_PlaylistManager.class);
		load_playlist_intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		load_playlist_intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load_playlist_intent;
	}
	
	/**
	 * Returns a playlist only on the FRESH path, which also hands it to AudioService; cancel,
	 * failure, STALE, NOT_FOUND and read errors all return null. Example with the one-day default:
	 * now minus a timestamp two days old gives 172,800,000 ms, above 86,400,000, so the result is
	 * STALE; a timestamp in the future gives a negative age and is STALE too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		long now = 0;
		long millisSinceUpdate = 0;
		if (playlistLoader != null) {
			try {
				now = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				// Returns without changing the status, so a failed load that was not cancelled
				// reaches broadcastPlaylistNotLoaded with status still LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				millisSinceUpdate = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (millisSinceUpdate < 0 
						|| millisSinceUpdate > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Name of the preferences file that setStatus writes and readStatus reads, so both must use
	 * this value.
	 */
	public static final String PLAYLIST_MANAGER_FILE = 
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager";
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
			status == PlaylistStatus.LOADING 
			|| 
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
			status == PlaylistStatus.SAVING 
			|| 
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come only from putStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences dataStore = 
				context.getSharedPreferences(
						PLAYLIST_MANAGER_FILE,Context.MODE_PRIVATE);
		if (dataStore != null 
				&& 
				dataStore.contains("STATUS")) {
			status = 
				PlaylistStatus.valueOf(dataStore.
					getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Carries the status so receivers can tell STALE from NOT_FOUND or a failed load.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS",
				status.name());
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent;
		if (playlist != null) {
			broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", 
					filename);
			broadcastIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent;
		if (playlist != null) {
			broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the playlist becomes current before the broadcast goes out.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * commit writes the preferences synchronously on the worker thread, so a readStatus made after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus("STATUS", newStatus);		
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences dataStore = 
				getSharedPreferences(PLAYLIST_MANAGER_FILE,Context.MODE_PRIVATE);
		if (dataStore != null) {
			SharedPreferences.Editor editor = dataStore.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader and replaces the field, so a loader left over
			// from a load is no longer reachable for cancelling.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// After an IOException control falls through to the ERROR_SAVING report below.
				e.printStackTrace();
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast24781_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Podcast24781_PlaylistManager.currentPlaylist;
	}

	/**
	 * Every action and broadcast name this service uses begins with this string; the extra keys
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.";
	}
	
}
