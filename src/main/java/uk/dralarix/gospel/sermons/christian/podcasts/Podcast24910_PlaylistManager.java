/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, each
 * chosen by the intent action, and reports every outcome through local broadcasts. Every step goes
 * through setStatus, which keeps the status in a field and also commits it to shared preferences,
 * so the static isLoading, isSaving and isExpanding checks can read it from any context. The
 * static currentPlaylist passes playlists between jobs: a successful load or expand stores it, and
 * expand and save read it, so expand needs a load or setCurrentPlaylist first. Cancel is handled
 * on the main thread in onStartCommand, which sets volatile flags that the worker checks after
 * each step.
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

public class Podcast24910_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file that holds the status under the key "STATUS"; readStatus
     * and writeStatusPref both use it.
     */
    static final String PLAYLIST_MANAGER_PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager";

    static private final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.";

    static private final String ACTION_PREFIX = PREFIX + "action";

    static private final String BROADCAST_PREFIX = PREFIX + "broadcast";

    static private final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";

    static private final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

    static private final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";

    static private final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    static private final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Extras use a prefix without the Podcast24910 segment, so their keys differ from the
     * PREFIX-based action and broadcast names.
     */
    static private final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Largest age, in milliseconds, of a saved playlist that LOAD accepts; 0 or less accepts any
     * age, and a missing extra defaults to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Read only by EXPAND; each id must name a string array resource, and a missing extra defaults
	 * to 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; // Used only for expanding feed playlist

    /**
     * Volatile because the worker thread replaces it on each load or save while onStartCommand and
     * onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the stored status so that error and not-loaded broadcasts can send its name without
     * reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, in onStartCommand; the worker reads it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist survives across intents and service instances and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast24910_PlaylistManager() {
        super(Podcast24910_PlaylistManager.class.getSimpleName());
    }

    /**
     * Uses a max age of 0, so a saved copy of any age counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24910_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns a playlist only when the saved copy is fresh and sets FRESH; a stale copy gives null
     * with STALE, a missing file NOT_FOUND, and other IO errors ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        
        try {
            // Taken before load runs, so time spent reading the file is counted in the age.
            long startTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            PlaylistStatus status;
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long savedTimeMillis = loader.timestamp;
                long ageMillis = startTimeMillis - savedTimeMillis;
                // Example: start 10,000, saved timestamp 4,000, age 6,000; with max 5,000 this is
                // STALE, with max 0 it is FRESH. A negative age, a timestamp after the start, is
                // also stale whenever the max is positive.
                if (maxAgeMillis <= 0L || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                    playlist = loader.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                }
                return playlist;
            }
        } catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }

		// Reached when the loader reports cancellation or failure; null is returned and the status
		// is left as the caller set it.
		return playlist;
	}

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name as the reason, so every caller sets the status before calling
     * this.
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

	/**
	 * Uses commit, which writes synchronously, so the stored status is in place before any
	 * broadcast that follows.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}

		prefsEditor.putString(key, status.name());

		prefsEditor.commit();
    }

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * without touching the file; otherwise the playlist is wrapped in a new loader, which does the
	 * write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}

    /**
     * Every status change goes through here so the field and the stored preference never disagree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

		// The loader is left alone while SAVING, so that tearing down the service does not mark an
		// unfinished save cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
		
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename is checked, so an empty name moves the status
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;
			}

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			    
			// Cancellation is checked after loading and wins over the result, so a playlist loaded
			// before a cancel is dropped and not stored.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			}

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

            } else {

                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                // the loader failed without throwing.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);

            }

        } else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
            Playlist playlist = null;

			// EXPAND needs a playlist already held in currentPlaylist; its id is kept for the
			// error broadcasts below.
			Playlist expandingPlaylist = currentPlaylist;
			if (expandingPlaylist != null) {
				playlistId = expandingPlaylist.id;
			} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
				return;
			}

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename does not disable saving; savePlaylist then fails with ERROR_SAVING
			// after the expanded broadcast.
			boolean savePlaylistAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// There is no return here, so the checks below still run with playlist left null.
			if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingPlaylist.id);
			} else if (expandingPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {

                    // The expander starts from the current playlist's id and title, so the
                    // expanded playlist keeps that id.
                    expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // copy the existing playlist's entries
                        expander.description = expandingPlaylist.description;
                        expander.author = expandingPlaylist.author;
						expander.imageUrl = expandingPlaylist.imageUrl;
						expander.category = expandingPlaylist.category;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

			// Catches a cancel that onStartCommand delivered to the expander while expand was
			// running.
			if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

            if (playlist != null) {
				
                setStatus(PlaylistStatus.EXPANDED);
                
                // AudioService receives the expanded playlist. currentPlaylist
                // is replaced with it just below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                
                }

                // Runs after the expanded broadcast; savePlaylist sends its own saved or error
                // broadcast.
                if (savePlaylistAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
						
            } else {
                
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            
            }

        } else if (ACTION_SAVE.equals(action)) {

			// savePlaylist sets SAVING again on valid input or replaces it with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
			
			// Cancel does its work in onStartCommand before the intent is queued, so nothing is
			// left to do on the worker.
			;
			
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
