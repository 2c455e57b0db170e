/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast within the app. Every step goes through setStatus,
 * which keeps the status in a volatile field for broadcast extras and commits it to shared
 * preferences, so static helpers such as isLoadingOrExpanding can read it from other components. A
 * successful load or expand stores its result in the static currentPlaylist and notifies
 * AudioService. Expand and save both work on that shared playlist, so a load or a
 * setCurrentPlaylist call must come first. A cancel intent is handled in onStartCommand on the
 * calling thread, where it flags the worker and stops the active loader or expander.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, saving and expanding playlists in a background thread.
 *
 * The status is persisted to shared preferences, so it can be read by the
 * static helpers even while the service is not running.
 */
public class Podcast24894_PlaylistManager extends IntentService {

    /**
     * Each action string is this prefix plus a suffix; getActionPrefix exposes it so receivers can
     * match any of them.
     */
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.";
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	/*  Broadcast Actions */
	
	public static final String ACTION_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";
	
	/*  Main Actions  */
	
	public static final String ACTION_LOAD                   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE                   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND                 = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL                 = ACTION_PREFIX + "action.CANCEL";
	
	/*  Intent Data   */
	
	public static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String DEFAULT_PREF_FILE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager";
	private static final String PREF_NAME_STATUS       = "STATUS";

	/**
	 * Static so the playlist outlives a single service instance, since IntentService stops itself
	 * when its queue empties; later EXPAND or SAVE intents read what an earlier LOAD left here.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; its only assignment is to true, so it stays set for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; the broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These hold whichever loader or expander the worker is using, so onStartCommand and onDestroy
	 * can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Podcast24894_PlaylistManager() {
		super("Podcast24894_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent whose zero max age accepts a file of any age; without that extra,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent intent = new Intent(Podcast24894_PlaylistManager.ACTION_LOAD, null, context, Podcast24894_PlaylistManager.class);
		intent.putExtra(Podcast24894_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		// A max age of 0 disables the age check.
		intent.putExtra(Podcast24894_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null. A cancelled or failed load leaves the status as the
	 * caller set it, usually LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age does not count the time spent
				// reading the file.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && 
					!playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: with a max age of AlarmManager.INTERVAL_DAY (86,400,000 ms) and a
					// timestamp two hours old, age is 7,200,000 and the playlist is FRESH; a
					// timestamp ahead of now gives a negative age and is STALE unless the max age
					// is zero or less.
					if ((maxAgeMilliSecs <= 0) || 
						((age >= 0) && (age <= maxAgeMilliSecs))) {
						loadedPlaylist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the new playlist before the caller stores it in
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status rather than ERROR_LOADING, and no stack trace
				// is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Static method to read the persisted playlist status.
	 * @param contextWrapper context used to open the shared preferences
	 * @return status of the playlist
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(DEFAULT_PREF_FILE_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) &&
		    (prefs.contains(PREF_NAME_STATUS))) {
			// Falls back to UNKNOWN when no status was ever saved; valueOf throws
			// IllegalArgumentException if the stored text is not a PlaylistStatus name.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Reaches only receivers registered with LocalBroadcastManager inside this app.
	 */
	private void broadcastPlaylistSaved(final String playlistFileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Either identifier may be null and is then left out, so receivers must check for
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID before using them; the status name is always included.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Podcast24894_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Podcast24894_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(Podcast24894_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast24894_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String statusName, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(DEFAULT_PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on,
                // and readStatus in another component sees it at once.
                editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException while writing all end in
	 * ERROR_SAVING with an error broadcast. Success sets SAVED and broadcasts the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null) {
			if ((fileName != null) &&
			    (!"".equals(fileName))) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Each change updates the field and the preferences together, so the two agree after every
	 * call.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_NAME_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work with only a
	 * ContextWrapper and no running service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// The loader is cancelled by setting its state directly; a status of SAVING skips this, so
    	// a file being written is not cut off.
    	if ((status != PlaylistStatus.SAVING) && // A save in progress is not cancelled.
    		(playlistLoader != null) &&
    		((playlistLoader.isPending()) ||
             (playlistLoader.isRunning()))) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// The expander is cancelled whenever it is still pending or running, whatever the status.
    	if ((playlistExpander != null) &&
    		((playlistExpander.isPending()) ||
    	     (playlistExpander.isRunning()))) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
	
    /**
     * Handles an intent in a background thread.
     *
     * @param intent The intent to handle
     */
	@Override
    protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so even a request without
				// a name passes through it before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra accept playlists at most one day old.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				Playlist playlist = null;
				if ((fileName != null) &&
					(!"".equals(fileName))) {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked after loading, so a playlist that loaded anyway is
					// discarded and reported as CANCELLED_LOADING through the error action.
					if ((cancelled) ||
						((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist == null) {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE or
                            // NOT_FOUND, or still LOADING when the loader failed without throwing.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						} else {
							if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist in the middle of the expansion.
				Playlist workingPlaylist = currentPlaylist;
                String playlistId = null;
				if (workingPlaylist != null) {
					playlistId = workingPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(saveFileName)) &&
							          (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (workingPlaylist != null) {
						
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, and
							// the metadata copied below keeps the expanded playlist describing the
							// same source.
							playlistExpander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
							
							if (playlistExpander != null) {
								
								// Expand the current playlist with the tracks from the resource arrays.
								final String[] expandedFiles = resources.getStringArray(filesResId);
								// All four arrays are looked up by the resource ids passed in the
								// intent and are handed to expand in this order.
								final String[] expandedTitles = resources.getStringArray(titlesResId);
								final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
								final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy the current playlist's tracks into the expander.
								playlistExpander.description = workingPlaylist.description;
								playlistExpander.author = workingPlaylist.author;
								playlistExpander.imageUrl = workingPlaylist.imageUrl;
								playlistExpander.category = workingPlaylist.category;
								
								expandedPlaylist = playlistExpander.expand(
									expandedFiles,
									expandedTitles,
									expandedDescriptions,
									expandedTrackTypes).build();
								
							} // end of if there is a playlistExpander object.
							
						} // end of if there are any resources.
						
					} // end of the if there was a current playlist.
					
					// Cancellation takes priority over a result: an expander cancelled from
					// onStartCommand is reported as CANCELLED_EXPANDING even if build returned a
					// playlist.
					if ((playlistExpander != null) &&
					    (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and before the
						// optional save, which writes the expanded playlist rather than the old
						// one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist was loaded or set, so there is nothing to expand and no id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// SAVING is persisted even when the inputs are unusable; savePlaylist then moves
				// the status to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// This action is caught by onStartCommand and handled in there.
			}
		}
	}

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the worker while it
		// is still busy instead of waiting behind it in the queue.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			// Cancel the active object if one is in use.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel the active object if one is in use.
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// The cancel intent is still passed to super below, which queues it as usual;
			// onHandleIntent does nothing with it.
			stopSelf();
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
	
}
