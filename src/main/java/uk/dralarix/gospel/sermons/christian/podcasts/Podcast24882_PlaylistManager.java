/*
 * Runs playlist loading, expansion and saving as queued background jobs, one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. A LOAD job reads
 * a playlist file and caches it in a static field. An EXPAND job builds a fuller playlist from
 * that cached copy plus string-array resources, and a SAVE job writes the cached copy to a file,
 * so LOAD has to run before EXPAND or SAVE. Each step also writes a PlaylistStatus to shared
 * preferences, which the static query methods read back. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, while a job is still running.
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

public class Podcast24882_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Updated by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// instance state
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set on the worker thread but cancelled from onStartCommand or onDestroy on the main thread,
	 * so these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only resets when a new service instance is created, so a cancel affects jobs handled by this
	 * instance alone.
	 */
	private volatile boolean cancelled;
	
	// global state
	private static Playlist cachedPlaylist;
	
	/**
	 * Reads the persisted status rather than an instance field, so it still works when no service
	 * instance exists.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its trailing dot, and saveStatus uses
		// the same name. When no status has been written yet, UNKNOWN is returned.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Creates an intent that makes this service load a playlist file, whatever its age.
	 * @return Intent to use in startService
	 */
	static Intent createLoadIntent(Context contextWrapper, String filename) {
		// A max age of 0 tells loadPlaylist to skip the age check, so the file is accepted however
		// old it is.
		Intent intent = new Intent(ACTION_LOAD, null, contextWrapper, Podcast24882_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Podcast24882_PlaylistManager() {
		super("Podcast24882_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that is writing the file, and it is not
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOAD PLAYLIST
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches the loader; it ends with ERROR_LOADING
				// and an error broadcast.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive from onStartCommand while loadPlaylist runs. In that
					// case a playlist that did load is not cached, and CANCELLED_LOADING is
					// reported instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Cache playlist and broadcast its id
								Intent broadCastIntent = new Intent();
								broadCastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								cachedPlaylist = playlist;
								broadCastIntent.putExtra(EXTRA_FILENAME, filename);
								broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadCastIntent);
							}
						} else {
							// Broadcast error status
							Intent broadcastIntent = new Intent();
							// The status sent here is whatever loadPlaylist left. For a
							// two-day-old file with the default one-day limit it is STALE. For a
							// missing file it is NOT_FOUND. If the loader failed without throwing,
							// it is still LOADING.
							broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// EXPAND PLAYLIST
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist cached by an earlier LOAD (or by
				// setCurrentPlaylist). Without one the job ends with ERROR_EXPANDING.
				final Playlist playlist = cachedPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					// The resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// If no filename extra is given, the flag still follows
					// EXTRA_SAVE_AFTER_EXPANDING. savePlaylist then turns the null filename into
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Expand playlist
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									// Get localised tracks
									String[] filenames= resources.getStringArray(filesResId);
									String[] titles= resources.getStringArray(titlesResId);
									String[] descriptions= resources.getStringArray(descriptionsResId);
									String[] trackTypes= resources.getStringArray(trackTypesResId);
									// Assign preserved fields
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This check follows the expand call, so a cancel made while expand was
					// running still reports CANCELLED_EXPANDING instead of EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast.
						// Replacing the cache means a later SAVE writes the expanded version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Cache playlist and broadcast its id
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							cachedPlaylist = expandedPlaylist;
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadCastIntent);
						}
						
						// Optionally save playlist to file
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// SAVE PLAYLIST
				
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever is cached. If no playlist is cached or the filename is missing,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field so that a cancel arriving through onStartCommand can reach this
		// loader while it is reading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// towards the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Abort if the file is too old (or has a modified timestamp in the future)
					long age = now - loader.timestamp;
					// A negative age means the file's timestamp is in the future, and it is
					// treated as stale. For example, with the one-day default of 86,400,000 ms, a
					// file written 3,600,000 ms ago is FRESH.
					if (maxAgeMillis <= 0 ||
						(age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						// When the loader is cancelled or has failed without throwing, the status
						// stays LOADING and null is returned.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Stale playlist
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel sent during the write sets this loader's state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when the arguments are rejected or the write throws IOException. The error
		// broadcast carries the filename when there is one.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel scenario
		if (intent != null) {
			final String action = intent.getAction();
			// onHandleIntent handles one intent at a time, so a queued CANCEL could only be seen
			// after the running job ends. Acting here on the main thread stops the running job at
			// once. The intent still goes to super so the queue bookkeeping stays consistent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);	
	}
	
	private void sendPlaylistSaved(String filename) {
		// Broadcast status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendError(String filename, String playlistId) {
		// Broadcast status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status stored by the most recent setStatus, so callers must set the error
		// status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The cache is static, so it outlives each service instance and is shared with callers such as
	 * AudioService for as long as the process runs.
	 */
	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
}
