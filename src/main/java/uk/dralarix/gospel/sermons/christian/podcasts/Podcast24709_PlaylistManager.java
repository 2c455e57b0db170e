/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expansion branch or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which also commits it to private shared preferences, so the static readStatus
 * and is* helpers can check progress without a service instance. The static currentPlaylist
 * carries the playlist from a load into a later expand or save. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

import static uk.dralarix.gospel.sermons.christian.podcasts.PlaylistStatus.*;

public class Podcast24709_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; after savePlaylist it holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a service instance: successful LOAD and EXPAND replace it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/** @see IntentService */
	public Podcast24709_PlaylistManager() { super("Podcast24709_PlaylistManager"); }


	/**
	 * Gets an <code>Intent</code> for invoking the load playlist action of the <code>PlaylistManager</code> service.
	 *
	 * @param context		The context in which to start the service.
	 * @param filename		The file name or path to load.
	 *
	 * @return 				The <code>Intent</code>.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action is built from getActionPrefix, so it matches the LOAD string compared in
		// onHandleIntent.
		Intent i = new Intent(Podcast24709_PlaylistManager.getActionPrefix() + "action.LOAD",null,context, Podcast24709_PlaylistManager.class);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is; without this extra onHandleIntent would default to one day.
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return i;
	}


	/** @return			The prefix for the actions implemented by this service. */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.";
	}


	/**
	 * Synchronously loads a playlist from a file and returns the loaded playlist or <code>null</code> if it could not be loaded.
	 *
	 * @param filename			The file name or path to load.
	 * @param maxAgeMillis		If greater than zero, the maximum age that the playlist can be and still be loaded. If
     *                          less than or equal to zero, it will be loaded regardless of age.
	 *
	 * @return					The playlist or <code>null</code> if it could not be loaded.
	 *
	 * @see #readStatus
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is a subclass of IOException, so it is caught first to give
			// NOT_FOUND; every other IOException becomes ERROR_LOADING.
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this,filename);
				// A loader that was cancelled or failed without throwing leaves the status
				// unchanged, normally LOADING, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = loadTime - loader.timestamp;
					// Example: with maxAgeMillis of one day (86,400,000) and a file stamped two
					// days before loadTime, fileAge is 172,800,000, so the result is STALE; a
					// timestamp later than loadTime gives a negative age and is also STALE.
					if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
						setStatus(STALE);
						return null;
					}
					// Status becomes FRESH and AudioService is told of the playlist here, before
					// onHandleIntent checks for cancellation.
					result = loader.getPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e) { setStatus(NOT_FOUND); }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}


	/** Reads the saved status from the shared preferences. Returns <code>UNKNOWN</code> if it hasn't been set yet. */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus s = UNKNOWN;
		// Reads the same preference file that writeStatusPref commits to, so any component with a
		// ContextWrapper sees the latest status.
		SharedPreferences p = context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager",MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			String sn = p.getString("STATUS",UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name; Enum.valueOf throws
			// IllegalArgumentException for any other value.
			s = PlaylistStatus.valueOf(sn);
		}
		return s;
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Either identifying extra is left out when null, so receivers must allow for an ERROR
	 * broadcast that carries only STATUS.
	 */
	private void broadcastError(String intendedFilename, String playlistId) {
		Intent i = new Intent();
		i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS",status.name());
		if (intendedFilename != null)
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",intendedFilename);
		if (playlistId != null)
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		broadcastManager.sendBroadcast(i);
	}


	/** Saves the status under the given key in the shared preferences, committing synchronously. */
	private void writeStatusPref(String key, PlaylistStatus newStatus) {

		SharedPreferences.Editor e;
		SharedPreferences p = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager",MODE_PRIVATE);
		if (p != null) {
			e = p.edit();
			if (e != null) {
				e.putString(key,newStatus.name());
				// Because the write finishes before setStatus returns, a readStatus from another
				// component straight afterwards sees the new value.
				e.commit();
			}
		}
	}


	/**
	 * Sets the current playlist.
	 *
	 * @param playlist			The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


	/** Saves the playlist to the given file and broadcasts the outcome. */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an ERROR broadcast, as does an IOException from save.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Replacing the shared loader field means a CANCEL arriving mid-save flags this saving
			// loader, while onDestroy leaves it alone when the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				//noinspection ConstantConditions,ConstantIfStatement
				if (false) throw new IOException();
				loader.save(this,filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename,null);
	}


    /** Sets the status and saves it in the shared preferences. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref("STATUS",newStatus);
    }

	/**
	 * Gets the current playlist.
	 *
	 * @return				The current playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/** Returns <code>true</code> if the playlist is being expanded, and <code>false</code> otherwise. */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == EXPANDING; }

	/** Returns <code>true</code> if the playlist is being loaded or expanded, and <code>false</code> otherwise. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	/** Returns <code>true</code> if the playlist is being saved or expanded, and <code>false</code> otherwise. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// not flagged when the service is destroyed.
		if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			// LOAD sets LOADING, checks the filename, loads, then reports one of three outcomes:
			// cancelled, not loaded or loaded.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// An absent extra means a one-day maximum age; createLoadIntent passes 0 to load
				// regardless of age.
				long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				Playlist playlist = loadPlaylist(filename,maxAge);
				// Cancellation is checked first, so a CANCEL that arrives after a successful load
				// still yields CANCELLED_LOADING and leaves currentPlaylist unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename,null);
				}
				else if (playlist == null) {
					Intent i = new Intent();
					i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// when the loader failed without an exception.
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS",status.name());
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(i);
				}
				else {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before sending, so receivers of
						// PLAYLIST_LOADED can read it through getCurrentPlaylist.
						currentPlaylist = playlist;
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",filename);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(EXPANDING);

				Playlist playlist = null;
				// EXPAND builds on the playlist left by an earlier LOAD or EXPAND or by
				// setCurrentPlaylist; if there is none it fails at once with ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				String playlistId = null;
				if (basePlaylist != null)
					playlistId = basePlaylist.id;
				// Each resource id must name a string-array resource; an absent extra gives 0,
				// which getStringArray cannot resolve.
				int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",0);
				int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",0);
				int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// autoSave needs the SAVE_AFTER_EXPANDING extra and a filename that is not empty;
				// a null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean autoSave = !"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
				// A CANCEL received before this point skips the expansion, leaving playlist null.
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null,basePlaylist.id);
				}
				else if (basePlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander starts from the base playlist's id and title, and its
						// description, image URL and author are copied in before expand runs.
						expander = new Playlist.PlaylistExpander(basePlaylist.id,basePlaylist.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.description = basePlaylist.description;
							expander.imageUrl = basePlaylist.imageUrl;
							expander.author = basePlaylist.author;
							//noinspection ConstantConditions
							playlist = expander.expand(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				// An expander cancelled during expand takes precedence over any playlist it
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				}
				else if (playlist != null) {
					setStatus(EXPANDED);
					// AudioService learns of the expansion before the broadcast is sent and before
					// any auto-save.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(i);
					}
                    if (autoSave)
                        savePlaylist(playlist,filename);
				}
				else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if nothing has been loaded or
                // expanded it is null, and the save reports ERROR_SAVING.
                setStatus(SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
				return;
			}
			// The work for CANCEL was already done in onStartCommand, so the queued copy does
			// nothing here.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.CANCEL".equals(action))
                return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag the loader
			// or expander the worker thread is using right now, which a queued CANCEL could not do
			// while that work blocks the queue.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.CANCEL".equals(action)) {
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
