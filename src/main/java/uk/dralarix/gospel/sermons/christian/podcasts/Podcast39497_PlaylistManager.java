/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the Intent action
 * and records progress through updateStatus, which sets the status field and also persists it so
 * the static readStatus helpers can query it from any ContextWrapper. The static currentPlaylist
 * links the steps: a successful load stores it, an expand reads and replaces it, and a save writes
 * it out, so EXPAND and SAVE rely on an earlier load or setCurrentPlaylist. Cancel requests are
 * caught in onStartCommand on the main thread.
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

public class Podcast39497_PlaylistManager extends IntentService {

	/*************************************************************************************************/

	// IntentService handles the following Intents:
	// actions for startService() message Intents and keys for their extras.
	protected final static String ACTION_PREFIX
		= "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.";
	/**
	 * ACTION_PREFIX and BROADCAST_PREFIX hold the same text, so command actions and broadcast
	 * actions differ only by their "action." or "broadcast." segment.
	 */
	protected final static String ACTION_LOAD
		= ACTION_PREFIX + "action.LOAD";
	protected final static String ACTION_EXPAND
		= ACTION_PREFIX + "action.EXPAND";
	protected final static String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE";
	protected final static String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";
	private final static String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.";
	protected final static String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	protected final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four *_RES_ID extras are string-array resource ids read in the EXPAND branch; an absent
	 * extra reads as 0, which is not a valid resource id, so Resources.getStringArray throws
	 * Resources.NotFoundException.
	 */
	protected final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	protected final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	protected final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the EXPAND Intent also has a filename that is not the empty string.
	 */
	protected final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast message Intents and their extras broadcast (via LocalBroadcastManager) by IntentService
	// when it completes a task (and to explain why it cannot complete a task).
	protected final static String BROADCAST_PREFIX
		= "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.";
	protected final static String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected final static String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected final static String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected final static String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected final static String BROADCAST_ERROR
		= BROADCAST_PREFIX + "broadcast.ERROR";
	/**
	 * Holds PlaylistStatus.name() as it was when the broadcast was built, so receivers can turn it
	 * back with PlaylistStatus.valueOf.
	 */
	protected final static String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	protected final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaced by each load and each save, and read on the main thread by onDestroy and
	 * onStartCommand to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives every later LOAD or EXPAND handled by this
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so updateStatus must run before
	 * them for the broadcast to carry the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, which runs before any Intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast39497_PlaylistManager() {
		super("Podcast39497_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast39497_PlaylistManager.ACTION_LOAD, null, context, Podcast39497_PlaylistManager.class);
		intent.putExtra(Podcast39497_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast39497_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on the FRESH path; it returns null when loading is cancelled or
	 * fails, and on STALE, NOT_FOUND or ERROR_LOADING. On cancel or failure it leaves status
	 * unchanged, so the caller still sees LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Load the playlist file.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed; nothing more to do.
				} else {
					// Age runs from the loader's timestamp to the moment just before load()
					// started.
					long ageMillis = loadTime - loader.timestamp;

					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before loadTime,
					// age 90,000,000 exceeds the limit and the result is STALE; a timestamp later
					// than loadTime gives a negative age and is also STALE; maxAgeMillis 0 skips
					// both tests.
					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// Create audio track objects the service can play and add them to servicePlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; the
				// reverse order would not compile.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key has been saved; valueOf accepts the stored text because
	 * saveStatus always writes a constant's name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * True while a load or an expand is in progress, judging by the last persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean status = false;
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if ( (playlistStatus == PlaylistStatus.LOADING) || 
				(playlistStatus == PlaylistStatus.EXPANDING) ) {
			status = true;
		}
		return status;
	}

	/**
	 * True while a save or an expand is in progress; an expand can end in a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean status = false;
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if ( (playlistStatus == PlaylistStatus.SAVING) || 
				(playlistStatus == PlaylistStatus.EXPANDING) ) {
			status = true;
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Podcast39497_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast39497_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Takes the status from the field, so callers call updateStatus first; a null filename or id
	 * is left out and receivers then read null for that extra.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast39497_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same preferences name as readStatus; commit() writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				settingsEditor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the in-memory status, read by onDestroy and the broadcasts, in step with the persisted
	 * one, read by the static helpers.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * A null playlist, or a null or empty filename, ends at once with ERROR_SAVING and an error
	 * broadcast. SAVING is set before the save begins so onDestroy leaves the saving loader
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist == null) ||
				(filename == null) || 
				("".equals(filename)) ) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		
		// The loader field now holds the saving loader, which is the one onDestroy checks.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Tell any busy PlaylistLoader to stop, unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) &&
			((loader != null) && (loader.isRunning() || loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Tell any busy PlaylistExpander to stop.
		if ( (expander != null)
				&& (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued Intents here one after another on its worker thread, so
		// one action finishes before the next starts.
		if (intent != null) {
		    final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				
				// Extract values from the Intent's Extras.
				String filename = intent.getStringExtra(Podcast39497_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent()
				// passes 0 to skip the age check.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ( (filename == null) 
						|| ("".equals(filename)) ) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Checked after loading because a cancel can arrive from onStartCommand during
				// load(); the expander test also catches an expander left cancelled by an earlier
				// EXPAND in this instance.
				if ( (cancelled == true)
						|| ( (loader != null) && (loader.isCancelled() == true) )
						|| ( (expander != null) && (expander.isCancelled() == true) )) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Playlist has been loaded without the loader being cancelled.
					
					// Create and broadcast an Intent to notify that the playlist has been loaded.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; // Executed after above null check so can't be null.
						broadcastIntent.putExtra(Podcast39497_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Podcast39497_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					    // Sent after currentPlaylist is updated, so a receiver calling
					    // getCurrentPlaylist gets the loaded playlist.
					    broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Playlist has not been loaded but the loader has not yet been cancelled.

					// Create and broadcast an Intent to notify that playlist failed to load.
					Intent broadcastIntent = new Intent();
					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
					// LOADING when the loader failed without throwing.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Podcast39497_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Podcast39497_PlaylistManager.EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on whatever playlist an earlier load or setCurrentPlaylist left
				// here.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = basePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Podcast39497_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, because !"".equals(null) is true; with the
				// flag set, savePlaylist then rejects it with ERROR_SAVING.
				if ( (!"".equals(filename))
						&& (intent.getBooleanExtra(Podcast39497_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) ) {
					saveAfterExpanding = true;
				}

				Playlist expandedPlaylist = null;
				if (cancelled == true) {
					// Don't expand an earlier-cancelled message.
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else {
					// Expand base playlist
					
					if (basePlaylist != null) {
					    Resources resources = getResources();
					    if (resources != null) {
						    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						    if (expander != null) {
					    		// The four arrays come from the Intent's resource ids and go to
					    		// expand(); the base playlist's author, category, description and
					    		// image URL are copied onto the expander first.
					    		String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		expander.author = basePlaylist.author;
					    		expander.category = basePlaylist.category;
					    		expander.description = basePlaylist.description;
					    		expander.imageUrl = basePlaylist.imageUrl;
							    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						    }
					    }
					}
				}
				
				// A cancel from onStartCommand during expand() marks the expander cancelled, and
				// the result is then discarded.
				if ( (expander != null)
						&& (expander.isCancelled() == true) ) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
				if (expandedPlaylist != null) {
					// Expansion is complete and loader has not been cancelled.
					
					updateStatus(PlaylistStatus.EXPANDED);
					
					// Create audio track objects the service can play and add them to servicePlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Create and broadcast an Intent to notify that the playlist has been expanded.
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before the optional save, so receivers
						// and savePlaylist both see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    // Use LocalBroadcastManager.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so status moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(Podcast39497_PlaylistManager.EXTRA_FILENAME);
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				// broadcastPlaylistSaved() is done in savePlaylist().
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the Intent is queued, so a cancel reaches
		// the loader or expander that is busy now instead of waiting behind it.
		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}

		// super still queues the cancel Intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
