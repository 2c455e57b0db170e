/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a fuller playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts whose actions start with getActionPrefix(). Every status change passes through
 * setStatus, which also stores it in private SharedPreferences under "STATUS", so the static is...
 * helpers can read it from any context. The current playlist is a static field shared by all
 * instances, so LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE can act.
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

public class Podcast39496_PlaylistManager extends IntentService {
	
	/**
	 * Written by LOAD, EXPAND and setCurrentPlaylist. Read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so CANCEL in onStartCommand and onDestroy can flag the running loader or
	 * expander from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND requests on this
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Podcast39496_PlaylistManager() {
		super("Podcast39496_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit, so any saved copy is
	 * accepted. Without this extra, onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.LOAD", null, context, Podcast39496_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.";
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * young enough, setting FRESH and telling AudioService first. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING. On cancel or failure the status is left as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Example: with maxAgeMillis 86,400,000 (24 h), a file stamped 25 h earlier gives
				// an age of 90,000,000 and is STALE. A negative age is rejected too, unless
				// maxAgeMillis is 0 or less, which accepts any age.
				long age = now - loader.timestamp;
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// too old: don't want to use it.
					newStatus = PlaylistStatus.STALE;
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so listeners can tell it from a read error
				// by the STATUS extra.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the failure paths reach here with a value, because the fresh path has already
			// set FRESH.
			if (newStatus != null) setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored. saveStatus writes name(), which valueOf maps
	 * back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			statusName = preferences.getString("STATUS", statusName);
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The reason sent is the current status field, so callers call setStatus before this. Filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Installs the playlist that EXPAND and SAVE will work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist; 
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise it ends as ERROR_SAVING with
	 * an error broadcast. On success it ends as SAVED and broadcasts the filename. An IOException
	 * falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader while status is SAVING, so onDestroy leaves this write
		// running instead of cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds broadcasts and onDestroy; the stored copy feeds readStatus and the static
	 * checks.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These read the stored status, so they work without an instance of this service and are as
	 * current as the last setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unfinished loading is cancelled unless a save is under way, so a write is not cut short.
		// A pending or running expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// The default 24L*60*60*1000 = 86,400,000 ms applies only when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading because CANCEL can arrive while the loader runs; a
				// cancellation outranks a returned playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent newIntent = new Intent();
					if (playlist != null) {
						newIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (playlist != null) {
							// The loaded playlist becomes the shared current one before
							// PLAYLIST_LOADED goes out with the filename and playlist id.
							loadedPlaylist = playlist;
							newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					}
					return;
				}
				// Null without cancel means the status is STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING if the loader failed itself. It is sent so listeners can see why.
				Intent newIntent = new Intent();
				newIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
				newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(newIntent);
				return;
			}
			// Expands the current playlist from four string-array resources whose ids arrive as
			// extras, passed in as files, titles, descriptions and track types.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String newPlaylistId = null;
				final Playlist basicPlaylist = loadedPlaylist;
				final Playlist expandedPlaylist;

				if (basicPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so cancellation and error broadcasts can still name the playlist.
				newPlaylistId = basicPlaylist.id;
				final int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that is not empty. A null filename passes
				// this test, so savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// A CANCEL that came before this point skips the expander entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlaylist.id);
					expandedPlaylist = null;
				} else if (basicPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander is built only from id and title, so the remaining
							// metadata is copied from the basic playlist.
							expander.description = basicPlaylist.description;
							expander.category = basicPlaylist.category;
							expander.author = basicPlaylist.author;
							expander.imageUrl = basicPlaylist.imageUrl;
							Playlist unsavedExpandedPlaylist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
							// The result stays unsaved until the optional save below.
							expandedPlaylist = unsavedExpandedPlaylist;
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				
				// Checked after expanding because CANCEL can flag the expander from the main
				// thread mid-run; the result is then discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before loadedPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here the expanded playlist replaces the shared one, so a later SAVE
						// or EXPAND uses it.
						loadedPlaylist = expandedPlaylist;
						newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(newIntent);
					}
					// Runs in the same worker call, so SAVING and then SAVED or ERROR_SAVING
					// follow EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, newPlaylistId);
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist checks its inputs, so a null current playlist still ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.CANCEL".equals(action)) {
				// (do nothing here: see onStartCommand())
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
