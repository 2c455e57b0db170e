/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * Android IntentService, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isExpanding-style checks can read progress from any ContextWrapper without a service instance. A
 * successful load or expansion stores the playlist in the static currentPlaylist before its
 * broadcast goes out, and a later EXPAND or SAVE request works on that stored playlist. CANCEL is
 * acted on in onStartCommand, on the main thread, by flagging the running loader or expander.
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

public class Podcast24877_PlaylistManager extends IntentService {
	public static final String PACKAGE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; 
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Drops the trailing dot of ACTION_PREFIX, giving PACKAGE_NAME + ".PlaylistManager" as the
	 * preferences file name; readStatus and saveStatus both use this same name.
	 */
	private static final String SHARED_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the worker in use so onStartCommand and onDestroy, on the main thread, can cancel it;
	 * each LOAD or SAVE replaces loader and each EXPAND replaces expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Mirrors the last value stored by setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance; it links a LOAD or EXPAND to a later EXPAND or
     * SAVE and is read elsewhere through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	public Podcast24877_PlaylistManager() {
		super("Podcast24877_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent whose max age is 0, which loadPlaylist treats as no age
	 * limit, so any readable saved playlist is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24877_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX ;
	}

    /**
     * Returns the playlist only if it loaded and is fresh enough; otherwise returns null with the
     * reason in status, which stays unchanged when the loader was cancelled or failed without an
     * exception.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
			try {
				// The time is taken before loading, so the duration of the read does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
					; // nothing loaded
				else {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less disables the check; otherwise the timestamp must not
					// lie in the future and be at most maxAge old. Example: with 86,400,000 ms and
					// a file written two hours ago, age is 7,200,000 and the playlist is FRESH; a
					// future timestamp gives a negative age and STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status name as the reason, so callers set status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
    
    /**
     * commit blocks until the value is written; this runs on the worker thread rather than the
     * main thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	 /**
	  * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus
	  * an error broadcast; only a completed save returns early after SAVED and the saved
	  * broadcast.
	  */
	 private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL intent can mark it cancelled; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			boolean saved = false;
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (saved)
				return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	 /**
	  * Every status change goes through here so the field and the stored preference hold the same
	  * value.
	  */
	 private void setStatus(PlaylistStatus status) {
			this.status = status;
			saveStatus(KEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the stored status rather than the field, so they can be called from any component
	 * with a ContextWrapper.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  	
	}
	    
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  	
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper needs the manager, so it is set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is under way; a running or pending
		// expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, handling queued intents one at a time in
		// arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			// ACTION_LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent passes
				// 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel flag on the service, the loader or an expander left from an earlier
					// EXPAND all count as cancellation and lead to CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent;
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist already sees the new playlist.
                                setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							} 
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status carries the reason set by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
							// without an exception.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// ACTION_EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by the last LOAD, EXPAND or setCurrentPlaylist; with
                // none, the request ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// Taken before expansion so the error broadcasts below carry the original id
					// even after playlist is replaced or set to null.
					String playlistId = playlist != null ? playlist.id : null;
					// All four ids must name string-array resources; an absent extra gives 0,
					// which getStringArray rejects with Resources.NotFoundException.
					int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still enables saving when the flag is set; savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] atTitles;
					String[] atDescriptions;
					String[] atFiles;
					String[] atTrackTypes;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist == null ? null : playlist.id);
						playlist = null;
					}
					else if (playlist == null)
						playlist = null;
					else {
						Resources resources = getResources();
						if (resources != null) {
							// Copies the descriptive fields of the current playlist onto the
							// expander, then builds a new playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								atFiles = resources.getStringArray(fileRes);
								atTitles = resources.getStringArray(titleRes);
								atDescriptions = resources.getStringArray(descriptionsRes);
								atTrackTypes = resources.getStringArray(trackTypesRes);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								playlist = expander.expand(atFiles, atTitles, atDescriptions, atTrackTypes).build();
							} 	else
								playlist = null;
						} else
							playlist = null;
					}
					// A cancel on the expander, possibly set from the main thread during expand,
					// is reported even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which also becomes
						// current.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent;
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Set after AudioService is told and before the broadcast, so
	                        // receivers read the expanded playlist.
	                        setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs in the same worker step, so SAVED or ERROR_SAVING follows
						// EXPANDED for this one intent.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// ACTION_SAVE
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// ACTION_CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, before it waits in the worker
		// queue, so a CANCEL reaches work already in progress.
		if (intent != null) {
			final String action = intent.getAction();
			// ACTION_CANCEL
			if (ACTION_CANCEL.equals(action)) {
				// The CANCEL intent is still passed to super and queued; onHandleIntent then does
				// nothing with it.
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
}
