/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a field and in a private preference file,
 * and the outcome is reported through local broadcasts. Cancel requests are caught on the main
 * thread in onStartCommand, which marks the flag, loader and expander held in fields so the worker
 * can stop early. The static currentPlaylist is the shared result: load and expand replace it
 * before broadcasting, save writes it to a file, and AudioService is told of each loaded or
 * expanded playlist. Static helpers read the stored status so callers can check progress without
 * the service running.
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

public class Podcast24935_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.";
	private final static String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

	/**
	 * setStatus writes every status change to this preference file, so the static helpers can read
	 * the last stage even after the service instance has gone.
	 */
	private final static String PREF_FILE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager";
	private final static String PREF_KEY_STATUS = "STATUS";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Read by onDestroy and broadcastError; written by setStatus on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or expander in use is kept in a field so that onStartCommand and onDestroy, on
	 * the main thread, can cancel it while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; load checks it after loading, and expand
	 * checks it before starting.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives each service instance; the package reads and replaces it
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist = null;

	public Podcast24935_PlaylistManager() {
		super("Podcast24935_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast24935_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Reads the saved status preference */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Returns UNKNOWN when nothing has been stored yet. The stored string is expected to be a
		// PlaylistStatus name, as written by saveStatusPref through name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 		// default
		
		SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				String statusString = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/** Helper to create an intent for loading a playlist */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24935_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because maxAgeMillisecs >
		// 0 is false, so the file is accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/** Helper to see if a playlist expansion is currently in progress */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/** Helper to see if a playlist load or expansion is currently in progress */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Helper to see if currently saving or expanding & saving */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		// EXPANDING counts here because an expand can be followed by a save in the same request
		// when EXTRA_SAVE_AFTER_EXPANDING is set.
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained before any intent is handled, since every broadcast in onHandleIntent uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation of a
				// loader or expander that is still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, so it later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);			
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the
				// extra is absent; createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l*60l*60l*24l);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, so a cancel that arrives mid-load is
					// reported as CANCELLED_LOADING, and no loaded or not-loaded broadcast is
					// sent.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);					
				        broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
		            		Intent loadedIntent = new Intent();
		            		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// currentPlaylist is replaced before the broadcast, so receivers that
		            		// call getCurrentPlaylist already see the new playlist.
		            		currentPlaylist = playlist;
		            		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		            		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
	            		// The playlist is null without a thrown error, so status holds whatever
	            		// loadPlaylist left there: STALE, NOT_FOUND or ERROR_LOADING, or still
	            		// LOADING if the loader reported failure. It is sent so receivers can tell
	            		// which case occurred.
	            		Intent notLoadedIntent = new Intent();
	            		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);					
			        broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once, so the expand uses the same playlist even if
				// the static changes meanwhile.
				Playlist original = currentPlaylist;
				if (original != null) {
					String plId = original.id;
					// The four ids name string arrays that are passed together to the expander.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, original.id);
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id and title from the original, and below it
							// also takes imageUrl, author and category, so the expanded playlist
							// keeps that metadata.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
				                String[] fileArray = res.getStringArray(fileResId);
				                String[] namesArray = res.getStringArray(namesResId);
				                String[] descriptionArray = res.getStringArray(descriptionsResId);
				                String[] trackTypesArray = res.getStringArray(trackTypesResId);	               
				                expander.imageUrl = original.imageUrl;
				                expander.author = original.author;
				                expander.category = original.category;
				                playlist = expander.expand(fileArray, namesArray, descriptionArray, trackTypesArray).build();
							}
						}
					}
					// If cancelled during expansion, the status becomes CANCELLED_EXPANDING,
					// currentPlaylist stays as it was and no save happens.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
				        broadcastError(null, plId);
						return;
					}
					if (playlist != null) {
						// EXPANDED is set before any save; savePlaylist then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
		            		Intent expandedIntent = new Intent();
		            		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = playlist;
		            		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(expandedIntent);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, plId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);			
				// Saves whatever currentPlaylist holds at that moment; a null playlist or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Playlist pl = playlist;
		if ((pl == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
	        broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in storage, where an ACTION_CANCEL can reach it; onDestroy leaves it alone
			// while status is SAVING.
			storage = new Playlist.PlaylistLoader(pl);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);					
			        broadcastError(filename, null);
				}
			}
		}
    }

	/**
	 * Returns null and sets the status to say why: STALE when too old, NOT_FOUND when the file is
	 * missing, ERROR_LOADING on other I/O errors. On success it sets FRESH and tells AudioService
	 * before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long nowMillisecs = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long ageMinisecs = nowMillisecs - storage.timestamp;
					// Example: with maxAge 86,400,000 and a file timestamp two days earlier, the
					// age is 172,800,000, which is greater than maxAge, so the result is STALE. A
					// timestamp later than now gives a negative age and is also STALE. A maxAge of
					// 0 skips this check.
					if ((maxAgeMillisecs > 0) && ((ageMinisecs < 0) || (ageMinisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Keeps the field and the stored preference in step; commit() writes at once, so a static
	 * reader sees the new value straight away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREF_KEY_STATUS, status);
	}
	
	/** Saves the status preference */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs;
        prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always sent, and the filename and id only when known, so receivers
		// can tell which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
       	intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {		// don't interrupt saving
			if ((storage != null) && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
