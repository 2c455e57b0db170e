/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents with the ACTION_* and
 * EXTRA_* constants. onStartCommand catches ACTION_CANCEL on the main thread and raises cancel
 * flags that the worker checks after each long step. The result lives in a static playlist field
 * that other classes read and write through getCurrentPlaylist and setCurrentPlaylist, and
 * AudioService is told when a playlist is loaded or expanded. Each status change is also written
 * to SharedPreferences, so readStatus and the is* helpers work without a service instance.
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

/**
 * Being an IntentService, queued intents reach onHandleIntent one at a time on a single worker
 * thread.
 */
public class Podcast24713_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	/**
	 * Extras use EXTRA_PREFIX, which differs from ACTION_PREFIX, so senders and receivers must use
	 * these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	/**
	 * Every broadcast action starts with ACTION_PREFIX, the value getActionPrefix returns.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED"; 
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	/**
	 * Set in onCreate, so it is null until the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance;
	 * ACTION_EXPAND and ACTION_SAVE act on whatever it holds when they run.
	 */
	private static Playlist playlist = null;
	/**
	 * In-memory copy of the status last passed to setStatus; broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three fields are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	public Podcast24713_PlaylistManager() {
		super("Podcast24713_PlaylistManager");		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context parent, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, parent, Podcast24713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age; intents without this
		// extra fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}
	
	/**
	 * These helpers read the persisted status, so a status stays in effect after the service
	 * stops, until the next setStatus overwrites it.
	 */
	static boolean isExpanding(ContextWrapper parent) {
		return readStatus(parent) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper parent) {
		PlaylistStatus s = readStatus(parent);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper parent) {
		PlaylistStatus s = readStatus(parent);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper parent) {
		// The status is kept in SharedPreferences so it can be read
		// outside of the running service
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parent.
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored; otherwise the stored enum name written by
		// saveStatusPref is turned back into the constant with valueOf.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			savedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, because savePlaylist reuses the loader field
		// for the save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = 
							loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, because onStartCommand can
					// raise these flags mid-load; a cancelled load is reported as an error even if
					// a playlist was read, and the shared playlist is left unchanged.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before sendBroadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							playlist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.
									putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.
									sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = 
								new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist left, e.g. STALE for an
						// expired file or NOT_FOUND for a missing one.
						broadcastIntent.putExtra(EXTRA_STATUS, 
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.
								sendBroadcast(broadcastIntent);
						
					}
				}
				else {
					// A null or empty filename fails at once, without a loader being created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = playlist;
				if (currentPlaylist != null) {
					int trackFilesResId = 0;
					int trackTitlesResId = 0;
					int trackDescriptionsResId = 0;
					int trackTypesResId = 0;
					boolean saveAfterExpanding = false;
					String filename = "";
					Playlist expandedPlaylist = null;
					String oldPlaylistId = null;
					// The old id is kept because the error broadcasts below must name the playlist
					// that was being expanded.
					oldPlaylistId = currentPlaylist.id;
					trackFilesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					trackTitlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					trackDescriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save needs a filename that is not empty plus the flag. A null filename
					// still passes this test, so savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id, title,
							// description, author and image. It is then given four string arrays,
							// read from the resource ids in the intent, and build produces the
							// expanded playlist.
							expander = 
									new Playlist.
									PlaylistExpander(currentPlaylist.id, 
											currentPlaylist.title);
							if (expander != null) {
								String[] trackFiles = 
										res.getStringArray(trackFilesResId);
								String[] trackTitles = 
										res.getStringArray(trackTitlesResId);
								String[] trackDescriptions = 
										res.getStringArray(
												trackDescriptionsResId);
								String[] trackTypes = 
										res.
										getStringArray(trackTypesResId);
								expander.description = 
										currentPlaylist.description;
								expander.author = 
										currentPlaylist.author;
								expander.imageUrl = 
										currentPlaylist.imageUrl;
								expandedPlaylist = expander.
										expand(trackFiles, 
										trackTitles, 
										trackDescriptions, 
										trackTypes).build();
							}
						}
					}
					// Checked after expansion, since a cancel from onStartCommand can arrive while
					// expand is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.
								CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// AudioService is notified and the shared playlist replaced before the
						// broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.
									setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.
									addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedPlaylist;
							broadcastIntent.
									putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.
									sendBroadcast(broadcastIntent);
						}
						// Saving runs in this same intent, so the status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.
								ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared static playlist; savePlaylist reports an error if it is null.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Playlist service should already be stopped by onStartCommand()
				//here
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset for this instance, so any later load or expand it
				// handles is also reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = 
							Playlist.
							PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the load succeeds, is not cancelled and the file is fresh. With the
	 * one-day default (86,400,000 ms), a file stamped 2 hours ago has fileAge 7,200,000 and is
	 * FRESH, while one stamped 25 hours ago is STALE. A timestamp in the future gives a negative
	 * age and is STALE too, unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent reading does not count toward
				// the file's age.
				long currentTimeMillis = 
						System.
						currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, the status stays LOADING
				// and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
				long fileAge = 
						currentTimeMillis -
						loader.timestamp;
				if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else {
					//expired file
					setStatus(PlaylistStatus.STALE);
				}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, to tell
				// a missing file apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Works on its parameter, not the static field. It stores the new loader in the field so
	 * onDestroy can see that a save is running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only once save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		// Each error carries the current status name; filename and playlist id are added only when
		// they are not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus sees the new value as soon as setStatus
		// returns.
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void saveStatusPref(String prefName, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Replaces the shared playlist that the next ACTION_EXPAND or ACTION_SAVE acts on.
		playlist = currentPlaylist;
	}

}
