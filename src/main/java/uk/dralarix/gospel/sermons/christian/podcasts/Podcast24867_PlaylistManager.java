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

/**
 * A service that handles background loading, expanding and saving of playlists.
 */
public class Podcast24867_PlaylistManager extends IntentService {
    /** Action prefix for Intents for this class */
    protected static final String ACTION_PREFIX =
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager.";

    /** Intent action: Load a playlist from file */
    protected static final String ACTION_LOAD =
                ACTION_PREFIX + "action.LOAD";
    /** Intent action: Expand the current playlist (add track info to it) */
    protected static final String ACTION_EXPAND =
                ACTION_PREFIX + "action.EXPAND";
    /** Intent action: Save the current playlist to file */
    protected static final String ACTION_SAVE =
                ACTION_PREFIX + "action.SAVE";
    /** Intent action: Cancel the current operation, if any */
    protected static final String ACTION_CANCEL =
                ACTION_PREFIX + "action.CANCEL";

    /** Intent broadcast action: The playlist has been loaded */
    protected static final String BCAST_PLAYLIST_LOADED =
                ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Intent broadcast action: The playlist was not able to be loaded */
    protected static final String BCAST_PLAYLIST_NOT_LOADED =
                ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Intent broadcast action: The playlist has been saved */
    protected static final String BCAST_PLAYLIST_SAVED =
                ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Intent broadcast action: The playlist has been expanded */
    protected static final String BCAST_PLAYLIST_EXPANDED =
                ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Intent broadcast action: An error occurred (see the "status" extra) */
    protected static final String BCAST_ERROR =
                ACTION_PREFIX + "broadcast.ERROR";

    /** Intent extra: Name of playlist file */
    protected static final String EXTRA_FILENAME =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /** Intent extra: Resource ID of file names to expand into the playlist */
    protected static final String EXTRA_FILES_RES_ID =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    /** Intent extra: Resource ID of titles of tracks to expand into the playlist */
    protected static final String EXTRA_TITLES_RES_ID =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    /** Intent extra: Resource ID of descriptions of tracks to expand into the playlist */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Intent extra: Resource ID of track types in an array to expand into the playlist */
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra: Unique ID of playlist that has been loaded */
    protected static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra: Flag that indicates whether or not to save the playlist after expanding it */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra: Time interval (millisecs) since last modification date after which a
     *  playlist is considered stale and needs updating */
    protected static final String EXTRA_MAX_AGE_MILLISECS =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra: Status of the playlist manager */
    protected static final String EXTRA_STATUS =
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

    /** Shared Preferences: The file that stores the current status of the service */
    protected static final String PREFS =
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867.PlaylistManager";

    /** Shared Preferences: key used to store the current status of the service */
    protected static final String PREFS_KEY_STATUS =
                "STATUS";

    /** Playlist currently being processed in background (might be null until it has been fully loaded) */
    private static Playlist currentPlaylist;

    /** The current status of the service, i.e. loading/expanding/saving etc. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Used to load and save the current playlist */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** This class is used to expand the current playlist */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Used for sending callbacks to the Activity */
    private LocalBroadcastManager broadcaster;

    /** Indicates whether processing should be stopped. Set when a cancel Intent is received. */
    private volatile boolean cancelled;

    /**
     * Creates Intent to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast24867_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is loaded
        // however old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Constructor
     */
    public Podcast24867_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast24867_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the prefix used for actions contained in Intents for this class.
     *
     * @return ACTION_PREFIX constant string
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Loads the current playlist from storage.
     *
     * @param filename Name of playlist file or resource
     * @param maxAgeMillis Time interval (millisecs) since last modification date after which a
     * playlist is considered stale and needs updating.
     *
     * @return Playlist loaded, or null in the case of error or cancellation
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader is made for every load and kept in a field, so onStartCommand and onDestroy
        // can cancel it from another thread.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
        	Playlist playlist = null;

            try {
            	// The current time is taken before reading, so the time spent reading does not
            	// count towards the playlist's age.
            	long now = System.currentTimeMillis();

            	// readFile can end with the loader cancelled or failed without throwing. Either
            	// way no playlist is created and the status stays as the caller set it.
            	playlistLoader.load(this, filename);
            	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
            	    boolean stale = false;

            	    if (maxAgeMillis > 0) {
            	       	long age = now - playlistLoader.timestamp;
            	       	// A modification time in the future counts as stale too. For example, with
            	       	// now = 1000 and lastModified = 1500, age is -500, so the playlist is
            	       	// stale.
            	       	stale = (age < 0) || (age > maxAgeMillis);
            	    }
            		if (stale) {
            			setStatus(PlaylistStatus.STALE);
            		} else {
            			// Only a fresh playlist is built and passed to AudioService. A stale one
            			// returns null with status STALE.
            			playlist = playlistLoader.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			AudioService.onPlaylistLoaded(playlist);
            		}
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass of it. A missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // The result is null when the playlist is stale, missing, unreadable, failed or
            // cancelled.
            return playlist;
        }

        return null;
    }

    /**
     * Returns the current status of the playlist service.
     *
     * @param context Application or Activity context
     * @return Last playlist status set by this class, as stored in SharedPreferences
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	// Mode 0 is Context.MODE_PRIVATE.
    	SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    	if (prefs != null) {
    		if (prefs.contains(PREFS_KEY_STATUS)) {
    			String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    			// The stored string must be the name of a PlaylistStatus constant, or valueOf
    			// throws IllegalArgumentException.
    			result = PlaylistStatus.valueOf(statusName);
    		}
    	}

    	return result;
    }

    /**
     * Broadcast message to activity that playlist has been saved.
     */
    private void broadcastPlaylistSaved (String filename) {
        Intent i = new Intent();

        i.setAction(BCAST_PLAYLIST_SAVED);
        // LocalBroadcastManager matches categories, so receivers of these broadcasts must have
        // CATEGORY_DEFAULT in their IntentFilter.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcast message to activity to notify error
     *
     * @param filename Name of file used, if any
     * @param playlistId Unique ID of playlist being processed, if available
     */
    private void broadcastError (String filename, String playlistId) {
        Intent i = new Intent();

        i.setAction(BCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status before calling this, so the broadcast carries the reason for the
        // error.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    /**
     * Saves the current status of the playlist service.
     */
    private void saveStatus (String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

    	if (prefs != null) {
    		  SharedPreferences.Editor editor = prefs.edit();

    		  if (editor != null) {
    			    editor.putString(key, status.name());
    			    // commit() writes synchronously. The new status is stored before any broadcast
    			    // that follows, so receivers calling readStatus see it.
    			    editor.commit();
    		  }
    	}
    }

    /**
     * Allows us to set the current playlist from within this class.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        // The field is static, so the playlist outlives a single service instance and is shared
        // between separate load, expand and save requests.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to storage.
     *
     * @param playlist Playlist to save
     * @param filename Name of file to save playlist to
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends up in the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);

        	// This replaces any loader left over from loading. Cancellation from onStartCommand
        	// therefore targets the save, but onDestroy leaves it running while the status is
        	// SAVING.
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null) {
        		return;
        	}
    		try {
    			playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			// Returning here keeps a successful save out of the error path below.
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }

		// Reached for invalid arguments and for write failures alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Allows us to update the status of the playlist service in from within this class.
     */
    private void setStatus (PlaylistStatus status) {
        // The field feeds this instance's error broadcasts. The stored copy lets static callers
        // with only a Context read the status.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Returns the current playlist being processed in the background, if there is one.
     *
     * @return Playlist If playlist has been loaded, otherwise null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return Whether we're currently expanding a playlist, based on the status saved in shared
     * preferences
     *
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from preferences, so this reports the last stored status even when
        // the service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Whether we're currently loading or expanding a playlist, based on the status saved in
     * shared preferences
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Whether we're currently saving or expanding a playlist, based on the status saved in
     * shared preferences
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && playlistLoader != null) {
    		if (playlistLoader.isRunning() || playlistLoader.isPending()) {
    			// Cancel the loader if it's still busy, unless a save is in progress.
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			// Cancel the expander if it's still running.
    			playlistExpander.cancel();
    		}
    	}

        super.onDestroy();
    }

    /**
     * Handle an incoming Intent in the background.
     *
     * <p>Runs on a worker thread. One background worker thread handles the requests
     * sequentially. The broadcast mechanism is used to send callbacks to the Activity.</p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is changed.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	/////////////////////////////////////////////////////////////////////////////////////
            	// Loading the current playlist, time to do some I/O...
            	/////////////////////////////////////////////////////////////////////////////////////
            	setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60000 = 86,400,000 ms (one day) applies only when the
                // extra is absent. createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                // This is checked after loading, so a cancel that arrives during the read discards
                // any playlist that was built. A cancelled expander from an earlier request counts
                // as well.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                // Playlist was loaded successfully, so notify activity
                if (playlist != null) {
                    Intent j = new Intent();

                    j.setAction(BCAST_PLAYLIST_LOADED);
                    j.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is set before broadcasting, so receivers that call
                    // getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);

                    j.putExtra(EXTRA_FILENAME, filename);
                    j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(j);
                } else {
                	// Broadcast failure to load playlist
                	Intent j = new Intent();

                	j.setAction(BCAST_PLAYLIST_NOT_LOADED);
                	j.addCategory(Intent.CATEGORY_DEFAULT);

                	// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                	// the loader failed or was cancelled without throwing.
                	j.putExtra(EXTRA_STATUS, status.name());
                	j.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(j);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	/////////////////////////////////////////////////////////////////////////////////////
            	// Expanding the current playlist...
            	/////////////////////////////////////////////////////////////////////////////////////
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
        		// Expanding needs a playlist that was already set by an earlier load or expand.
        		Playlist sourcePlaylist = getCurrentPlaylist();
        		if (sourcePlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		String playlistId = sourcePlaylist.id;

            	// All four resource ids must be supplied. A missing extra gives 0, which
            	// getStringArray rejects with Resources.NotFoundException.
            	int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns off saving. A null filename still passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) &&
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only proceed if we have not been cancelled.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, sourcePlaylist.id);
                } else {
                	/////////////////////////////////////////////////////////////////////////////////
                	// Create a new Playlist here, using the data in the current playlist.
                	/////////////////////////////////////////////////////////////////////////////////
            		Resources r = this.getResources();
            		if (r != null) {
            			// The expander takes its id and title from the current playlist, and the
            			// lines below copy its other metadata, so the expanded playlist keeps
            			// them.
            			playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            			if (playlistExpander != null) {
            				String[] files = r.getStringArray(filesResourceId);
                            String[] titles = r.getStringArray(titlesResourceId);
                            String[] descriptions = r.getStringArray(descriptionsResourceId);
                            String[] trackTypes = r.getStringArray(trackTypesResourceId);

                             playlistExpander.description = sourcePlaylist.description;
                             playlistExpander.category = sourcePlaylist.category;
                             playlistExpander.author = sourcePlaylist.author;
                             playlistExpander.imageUrl = sourcePlaylist.imageUrl;

                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}

            	// onStartCommand can cancel the expander while addTracks is running on this
            	// thread.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		// Expander was cancelled, so broadcast a suitable error message
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	    broadcastError(null, playlistId);
                	return;
            	}

            	// Playlist was expanded successfully, so notify activity
                if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(playlist);

                Intent j = new Intent();

                j.setAction(BCAST_PLAYLIST_EXPANDED);
                j.addCategory(Intent.CATEGORY_DEFAULT);

                // The expanded playlist replaces the current one before the broadcast, so
                // receivers see it.
                setCurrentPlaylist(playlist);

                j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(j);

                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
                // SAVED, and the status moves EXPANDED, SAVING, SAVED.
                if (saveAfter) {
                	savePlaylist(playlist, filename);
                }
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
            } else if (ACTION_SAVE.equals(action)) {
            	/////////////////////////////////////////////////////////////////////////////////////
            	// Saving the current playlist to a file...
            	/////////////////////////////////////////////////////////////////////////////////////
            	setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or filename is reported by savePlaylist as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	/////////////////////////////////////////////////////////////////////////////////////
            	// Cancelling current operation is handled in onStartCommand
            	/////////////////////////////////////////////////////////////////////////////////////
            }
        }
    }

    /**
     * Handles any incoming requests, e.g. broadcasts from the Activity to cancel processing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
            	// Cancel is handled here on the main thread rather than in onHandleIntent. That
            	// way it takes effect at once instead of waiting behind the request it is meant to
            	// stop. Once set, the flag stays true for the rest of this service instance.
            	cancelled = true;

            	if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }

                // Stopping the service runs onDestroy, which also cancels a busy loader or
                // expander.
                stopSelf();
            }
        }

        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
