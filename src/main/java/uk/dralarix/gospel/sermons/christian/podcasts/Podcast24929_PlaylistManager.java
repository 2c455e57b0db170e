/*
 * Runs playlist load, expand and save jobs, queued as intents, on one background worker and
 * reports each outcome by local broadcast. Each step records a PlaylistStatus both in a field and
 * in private shared preferences, so the static helpers can tell any component whether work is in
 * progress. A loaded or expanded playlist is kept in the static currentPlaylist. The expand and
 * save jobs work on that playlist, so a load or setCurrentPlaylist must come first. Cancel intents
 * are caught in onStartCommand, which marks the active loader and expander as cancelled.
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

public class Podcast24929_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the persisted status under PLAYLIST_STATUS_KEY.
	 */
	private static final String PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager";
	
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. A load intent without MAX_FILE_AGE_EXTRA uses
	 * this limit.
	 */
	private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	public static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	public static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	public static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	private static final String FILENAME_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String STATUS_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_ID_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_FILE_AGE_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a single intent and is shared by the load, expand and save jobs and
	 * by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. Nothing here sets it back to false.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value last passed to setStatus. Broadcasts copy its name into STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast24929_PlaylistManager() {
		super(Podcast24929_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Podcast24929_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_FILE_AGE_EXTRA, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager" + ".";
	}

	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the caller's status
	 * unchanged if the loader was cancelled or failed. On success it sets FRESH and tells
	 * AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long startOfLoadMilliseconds = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from the moment before loading began, so the time spent
					// loading does not count.
					long fileAgeMilliseconds = startOfLoadMilliseconds - playlistLoader.timestamp;
					
					// A negative age means the file's timestamp is later than the load start,
					// which also counts as invalid. Example: with a limit of 86,400,000 and a
					// timestamp 90,000,000 ms before the start, the age is over the limit, so the
					// status is STALE.
					boolean invalidAge = fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxFileAgeMilliseconds;

					// A limit of zero or less skips the age check entirely.
					if (maxFileAgeMilliseconds > 0 && invalidAge) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					playlist = playlistLoader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PLAYLIST_STATUS_KEY)) {
			String rawStatus = sharedPrefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(rawStatus);
		}
		return result;
	}

	private void broadcastSaved(String filename) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME_EXTRA, filename);

			localBroadcastManager.sendBroadcast(intent);
		
	}

	/**
	 * STATUS_EXTRA lets receivers tell which step failed. The filename and playlist ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_ERROR_ACTION);

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(STATUS_EXTRA, this.status.name());
			if(filename != null) {
				intent.putExtra(FILENAME_EXTRA, filename);
			}
			if(playlistID != null) {
				intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
			}
			
			localBroadcastManager.sendBroadcast(intent);
		
	}

	private void saveStatusPref(String k, PlaylistStatus v) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(k, v.name());
				// commit writes synchronously, so the status is in place before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a loader and writes it to the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Storing the loader in the field lets onDestroy see it. onDestroy leaves it alone while
		// the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every change is persisted so that readStatus and the is* helpers, which read preferences
	 * rather than this field, see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PLAYLIST_STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the neighbouring helpers, this reads the persisted status, so it works without a
	 * service instance. It is false when nothing is stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is not cancelled, so the write can finish. Otherwise a running
		// or pending load is marked cancelled. The expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Force interrupt
			}
		}

		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole job,
				// including the filename check.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				// Check if the file contents were saved and, if so, whether they
				// are stale
				long maxFileAgeMilliseconds = intent.getLongExtra(MAX_FILE_AGE_EXTRA,
						DEFAULT_MAX_FILE_AGE_MILLISECS);

				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMilliseconds);

					// Cancellation outranks the result: a playlist that did load is discarded, and
					// CANCELLED_LOADING is broadcast as an error.
					if (cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						// The not-loaded broadcast carries STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING if the loader only reported failure.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
		
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
		
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist get the new playlist.
								Podcast24929_PlaylistManager.currentPlaylist = playlist;
		
								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}

			} else if (EXPAND_ACTION.equals(action)) {
				// Expanding needs currentPlaylist. Without one, the job ends in ERROR_EXPANDING
				// with an error broadcast that has no filename or ID.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				if (currentPlaylist != null) {
					String playlistID = currentPlaylist.id;

					// The IDs default to 0 when absent, and all four arrays are read
					// unconditionally below, so callers must supply every one.
					final int filesResourceID = intent.getIntExtra(FILES_EXTRA, 0);
					final int titlesResourceID = intent.getIntExtra(TITLES_EXTRA, 0);
					final int descriptionsResourceID = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
					final int trackTypesResourceID = intent.getIntExtra(TRACK_TYPES_EXTRA, 0);

					final String filename = intent.getStringExtra(FILENAME_EXTRA);

					// An empty filename turns off saving. A missing filename with the flag set
					// still attempts a save, which ends in ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXTRA, false);

					// A cancel that arrived before this job started stops it before any resources
					// are read.
					if (cancelRequested) {
						playlist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						
					} else if (currentPlaylist != null && (resources = getResources()) != null) {

						// The constructor takes only the ID and title. Description, author and
						// image URL are copied onto the expander below.
						this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResourceID);
							String[] titles = resources.getStringArray(titlesResourceID);
							String[] descriptions = resources.getStringArray(descriptionsResourceID);
							String[] trackTypes = resources.getStringArray(trackTypesResourceID);
							
							// Copy header details from the current playlist
							Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;

							playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}

					// An expander cancelled mid-expansion discards its result, so the job reports
					// CANCELLED_EXPANDING.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Podcast24929_PlaylistManager.currentPlaylist = playlist;

							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, so receivers may see
						// EXPANDED and then SAVED or an error.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist changes the
				// status to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(currentPlaylist, filename);

			} else if (CANCEL_ACTION.equals(action)) {
				// Do nothing - this is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job already running on the worker. The cancel intent is still queued by
		// super.onStartCommand and ignored in onHandleIntent.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			this.cancelRequested = true;

			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Force interrupt
			}

			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
