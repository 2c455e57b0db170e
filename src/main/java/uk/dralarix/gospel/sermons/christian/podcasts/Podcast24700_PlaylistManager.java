/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome through local broadcasts. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * readStatus helpers can answer from any component without reaching the service. A successful load
 * or expand is kept in the static loadedPlaylist, which the expand and save actions read, so a
 * load or setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the running loader and expander.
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

public class Podcast24700_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX =	"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_EXPAND= ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum age in millisecs for use
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ARRAYID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAYID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ARRAYID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_ARRAYID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * broadcastLoaded and broadcastExpanded replace it, and as a static it lasts as long as the
	 * process.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy, so volatile lets a cancel reach the current object.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; nothing here resets it, so later load and expand requests
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, kept equal to the persisted value by setStatus and read
	 * by the broadcasts for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	

	public Podcast24700_PlaylistManager() {
		super("Podcast24700_PlaylistManager");
	}


	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Explicit intent for this service; putting the zero age in keeps onHandleIntent from falling
	 * back to its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast24700_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 means no age limit
		return intent;
	}




	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing; a failed or
	 * cancelled loader sets no status here, leaving LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return p;

		try {
			// Taken before loading, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename); // the actual loading

			if (! loader.isCancelled()) {
				if (loader.hasFailed()) return p;

				long ageMillis = now - loader.timestamp; // age of the playlist in the cache
				{
					// A zero or negative limit skips the check. With a limit of 86,400,000 ms and
					// a timestamp 25 hours old, age is 90,000,000 ms, so the result is STALE; a
					// timestamp later than now gives a negative age and is also STALE.
					if (maxAgeMillis > 0) if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return p; // too old to use
					}
				}

				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, but loadedPlaylist is replaced only
				// later, in broadcastLoaded.
				AudioService.onPlaylistLoaded(p);
			}
		} catch (FileNotFoundException notfound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}



	/**
	 * Gives UNKNOWN when nothing is stored; otherwise the text written by setStatus through name()
	 * is turned back into the constant by valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
			s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}



	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}



	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Sends the current status field, so setStatus must be called first; a null filename or
	 * playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	

	
	
	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	
	
	static void setCurrentPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	




	/**
	 * A null playlist or a null or empty filename skips saving and ends as ERROR_SAVING with an
	 * error broadcast; an IOException from the loader ends the same way after its stack trace is
	 * printed.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		if ((p != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(KEY_STATUS, s);
	}
	
	

	static Playlist getCurrentPlaylist() { return loadedPlaylist; }


	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// stop running loaders/expanders
		if (status != PlaylistStatus.SAVING) {

			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}

		}

		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
	
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is recorded before the filename is checked, so readers see a load in
				// progress even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24*60*60*1000);

				if ((filename != null) && (! "".equals(filename))) {

					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING once any cancel flag is set.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						broadcastLoaded(p, filename);
					} else {
						// The broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING after a failed loader.
						broadcastNotLoaded(filename);
					}
				} else { // filename is empty or null
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist from an earlier load or setCurrentPlaylist, the request ends
				// as ERROR_EXPANDING with no id in the broadcast.
				Playlist p = loadedPlaylist;
				if (p != null) {
					// p is replaced by the expanded playlist. AudioService gets the expanded
					// playlist.
					final String playlistId = p.id;
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_ARRAYID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_ARRAYID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAYID, 0);
					final int typesArrayId = intent.getIntExtra(EXTRA_TYPES_ARRAYID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
					}
					else if (p != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] types = res.getStringArray(typesArrayId);
								// Folder, image, author and category are copied from the loaded
								// playlist so the built one keeps them; id and title go through
								// the constructor.
								expander.path = p.folder;
								expander.imageUrl = p.imageUrl;
								expander.author = p.author;
								expander.category = p.category;
								p = expander.expand(files, titles, descriptions, types).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					}

					// Checked after expand returns, so a cancel that lands during expansion
					// discards the built playlist; playlistId was captured before p was replaced.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null) {
						// broadcastExpanded also stores p as loadedPlaylist, and saving runs only
						// after that broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						broadcastExpanded(p);


						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					}

					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}


			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist saves whatever loadedPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}


			else if (ACTION_CANCEL_EXPAND.equals(action)) {
				// handled in onStartCommand
			}
		}


	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread before the intent is queued, so the cancel reaches an
			// earlier request still busy in onHandleIntent; the queued cancel intent itself does
			// nothing there.
			if (ACTION_CANCEL_EXPAND.equals(action)) {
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
	
	
	
	private void broadcastLoaded(Playlist p, String filename) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = p;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}



	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	
	private void broadcastExpanded(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = p;
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}




}
