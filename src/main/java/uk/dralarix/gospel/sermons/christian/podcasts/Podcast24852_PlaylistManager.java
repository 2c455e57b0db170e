/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist
 * file, an expand intent builds a larger playlist from string-array resources on top of the
 * current one, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and commits it to private SharedPreferences, so other
 * components can poll it through the static readStatus helpers. Results go out as local broadcasts
 * whose error intents carry the status name. The current playlist lives in a static field that
 * load and expand set and save reads. A cancel intent is acted on in onStartCommand, on the main
 * thread, so it can reach an operation already running.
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

public class Podcast24852_PlaylistManager extends IntentService {

	private static final String SERVICE_NAME = "PlaylistManager";

	private static final String LOAD_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.action.SAVE";
	private static final String CANCEL_PLAYLIST_MANAGER = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; each field holds the latest operation so cancellation can reach
	 * it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared in this instance, so once it is set, later
	 * load and expand intents in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with other code through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Podcast24852_PlaylistManager() {
		super("Podcast24852_PlaylistManager");
	}

	/**
	 * The result matches the start of the action and broadcast constants, which add "action." or
	 * "broadcast." after it; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852."
				+ SERVICE_NAME + ".";
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is; a load intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_PLAYLIST, null, context, Podcast24852_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching storage; otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if( playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so that onDestroy can see it; onDestroy skips cancelling the
		// loader while the status is SAVING, so a write in progress is not marked cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if( playlistLoader == null ) return;
		
		try {
			playlistLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	
	/**
	 * Returns null when the load is cancelled or fails, when the file is stale, missing or
	 * unreadable; only a fresh load returns the playlist. The status is set to show which case
	 * happened, except on cancel or failure, where it keeps the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if( playlistLoader == null ) return loadedPlaylist;
		
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return loadedPlaylist;
			long playlistAgeMillis = now - playlistLoader.timestamp;

			// With the one-day default (86,400,000 ms), a file saved 25 hours ago has an age of
			// 90,000,000 and is STALE; a timestamp in the future gives a negative age and is STALE
			// as well. A max age of 0 skips both checks.
			if( maxAgeMillis > 0 && (playlistAgeMillis<0 || playlistAgeMillis > maxAgeMillis) ) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				loadedPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before broadcastLoaded makes this the current playlist.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		}
		catch (FileNotFoundException e) {
			// This catch must stay ahead of the IOException catch because FileNotFoundException is
			// a subclass of it; a missing file becomes NOT_FOUND, not ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked CANCELLED only while it is still pending or running and no save is
		// in progress; the expander is cancelled under the same pending or running test.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning() )) {
			playlistExpander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while earlier intents may still
		// be inside onHandleIntent; this is the only place the flag and the cancel calls happen.
		// The intent is still passed to super, so it is queued and later reaches the empty branch
		// in onHandleIntent.
		if( intent != null && CANCEL_PLAYLIST_MANAGER.equals(intent.getAction()) ) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);   
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			
			if( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation from the flag, the loader or the expander all turn the result into a
			// CANCELLED_LOADING error broadcast, whatever loadPlaylist returned.
			if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled())
					&& !(playlistExpander != null && playlistExpander.isCancelled())) {
				// The not-loaded broadcast carries the status loadPlaylist left, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
				if( playlist == null ) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
				}			
				else {
					broadcastLoaded(filename, playlist);	
				}				
			} else
				cancelLoading(filename);
			return;
		}

		if (EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expansion builds on the static current playlist; with none set, the result is
			// ERROR_EXPANDING with a null playlist id.
			Playlist basePlaylist = getCurrentPlaylist();
			String playlistId = null;
			
			if(basePlaylist != null) {
				playlistId = basePlaylist.id;
				final int playlistFilesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
				final int playlistTitlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
				final int playlistDescrResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename))?false:intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
				else if(basePlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The expander takes the base playlist's id and title, and its
						// description, author and image URL are copied below so the expanded
						// playlist keeps them.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(playlistFilesResId);
							String[] titles = resources.getStringArray(playlistTitlesResId);
							String[] descriptions = resources.getStringArray(playlistDescrResId);
							String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
							
							playlistExpander.description = basePlaylist.description;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							
							// The four resource arrays are read at the ids from the intent, and an
							// id missing from the intent defaults to 0.
							playlist =  playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}	
				
				// The cancel check comes first, so an expander cancelled during expand reports
				// CANCELLED_EXPANDING even if it still built a playlist.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. It becomes
					// current just below.
					AudioService.onPlaylistExpanded(playlist);
					if( playlist != null ) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					// Saving runs after the expanded broadcast, so on success the final stored
					// status is SAVED, not EXPANDED.
					if( saveAfterExpanding ) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			return;
		}
		
		if (SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The save uses whatever playlist is current at the time; if none is set, savePlaylist
			// reports ERROR_SAVING.
			Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}

		if (CANCEL_PLAYLIST_MANAGER.equals(action)) {
			// cancellation is handled in onStartCommand
			return;
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before the broadcast is sent, so receivers that call
		// getCurrentPlaylist see the new one.
		setCurrentPlaylist(playlist);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void cancelLoading(String filename) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
	}

	/**
	 * Each change is written both to the field and to SharedPreferences under KEY_STATUS, and
	 * readStatus reads it back from there.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously; this runs on the worker thread or during setup
				// steps, so the stored status is in place before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * These checks read the stored status, not a live service instance, so they work from any
	 * component that has a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING;
	}
}
