/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus
 * through setStatus into private SharedPreferences, so other components can poll progress through
 * readStatus and the is… helpers without binding to the service. A successful load or expansion is
 * stored in the static currentPlaylist, which expansion takes as its input and saving writes out,
 * so an expand or save needs a prior load or setCurrentPlaylist. A cancel request is acted on in
 * onStartCommand on the main thread, where it flags the running loader and expander; the worker
 * checks those flags after each step.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static uk.dralarix.gospel.sermons.christian.podcasts.PlaylistStatus.*;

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

public class Podcast24782_PlaylistManager extends IntentService {
	
	/**
	 * Also prefixes every broadcast action, so receivers can use getActionPrefix to match this
	 * service's broadcasts.
	 */
	public static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_PREFIX                = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always supplies 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;  // one day
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value persisted by setStatus; the error and not-loaded broadcasts send it
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	public Podcast24782_PlaylistManager() {  // intent service must have a default constructor
		super("Podcast24782_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Podcast24782_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);  // 0 = no maximum age
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled, failed nor too old, setting
	 * FRESH; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING if the loader was cancelled or failed. Example: with the default one day (86,400,000
	 * ms) and a file stamped two days ago, age is 172,800,000, which is greater, so the status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the read, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0) {
						boolean tooOld = age < 0L || age > maxAgeMillis;  // a negative age means the file's timestamp lies in the future
						if (tooOld) {  setStatus(STALE);  return null;}
					}
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					// AudioService gets the playlist before onHandleIntent broadcasts the result.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex) {  setStatus(NOT_FOUND);}
			catch (IOException ex) {  ex.printStackTrace();  setStatus(ERROR_LOADING);}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. The stored string is always a
	 * constant's name() written by saveStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS,UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id extras are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so the status is on disk before the following broadcast goes
	 * out.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end at the shared
	 * ERROR_SAVING tail; success sets SAVED, broadcasts, and returns before reaching it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// fall through
		} else {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this,filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_PREFS_STATUS,status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component with a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}
	
	
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent; every broadcast helper depends
	 * on it.
	 */
	private LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so only a load in progress is cancelled when the
		// service is destroyed.
		if (status != SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			/// load a playlist
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {  // no file to load
					setStatus(ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation can come from the service flag set in onStartCommand, from the
					// loader, or from an expander left over from an earlier expand in this
					// instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {  // not cancelled
						// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader failed without throwing.
						if (playlist == null) {  // stale, not found or error loading - report that nothing was loaded
							Intent repl = new Intent();
							repl.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							repl.addCategory(Intent.CATEGORY_DEFAULT);
							repl.putExtra(EXTRA_STATUS,status.name());
							repl.putExtra(EXTRA_FILENAME,filename);
							broadcastManager.sendBroadcast(repl);
						} else {  // loaded - send a success response
							if (playlist != null) {
								Intent repl = new Intent();
								repl.setAction(BROADCAST_PLAYLIST_LOADED);
								repl.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;   // set the playlist before sending the broadcast
								repl.putExtra(EXTRA_FILENAME,filename);
								repl.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								broadcastManager.sendBroadcast(repl);
							}
						}
					}
					else {  // cancelled - send an error
						setStatus(CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
			}
			
			/// expand a playlist
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = null;
				// Working from this local copy means a later change to the static field does not
				// affect this expansion.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist == null) {  // nothing to expand
					setStatus(ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				// Each resource id defaults to 0, which is not a valid array id, so callers must
				// supply all four for getStringArray to succeed.
				int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID       ,0);
				int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID      ,0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID ,0);
				String filename       = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check; with the flag set, savePlaylist then
				// reports ERROR_SAVING after the expansion has already been broadcast.
				boolean autosave      = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				if (!cancelled) {
					if (partialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the partial playlist's id and title; the
							// lines below copy the remaining shared properties before the track
							// arrays are merged.
							expander = new Playlist.PlaylistExpander(partialPlaylist.id,partialPlaylist.title);
							if (expander != null) {
								// resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions  = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// properties from the partial playlist
								expander.author = partialPlaylist.author;
								expander.imageUrl = partialPlaylist.imageUrl;
								expander.description = partialPlaylist.description;
								expander.category = partialPlaylist.category;
								playlist = expander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
				}
				else {  // cancelled
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null,partialPlaylist.id);
					return;
				}
				// onStartCommand may have cancelled the expander while expand was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null,partialPlaylist.id);
					return;
				}
				if (playlist != null) {
					// EXPANDED is persisted and AudioService is notified before the broadcast; an
					// autosave then moves the status on through SAVING to SAVED or ERROR_SAVING.
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent repl = new Intent();
						repl.setAction(BROADCAST_PLAYLIST_EXPANDED);
						repl.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;  // set the playlist before sending the broadcast
						repl.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						broadcastManager.sendBroadcast(repl);
					}
					if (autosave) {
						savePlaylist(playlist,filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null,partialPlaylist.id); 
				}
			}
			
			/// save a playlist
			
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING at once when the playlist or
				// filename is missing.
				setStatus(SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);  // sets error status on error
			}
			
			/// cancel
			
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, even while the
		// worker is busy, which is what lets a cancel interrupt a running job. The cancel intent
		// is still passed to super, so it is queued and reaches onHandleIntent, where it does
		// nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which leads to onDestroy cancelling anything still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
