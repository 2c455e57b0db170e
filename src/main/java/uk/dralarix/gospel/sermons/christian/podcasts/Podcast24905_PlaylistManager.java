/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the work
 * by intent action and reporting results as local broadcasts. Every status change goes through
 * setStatus, which keeps the volatile field and a shared-preferences entry in step, so the static
 * helpers can query progress from any ContextWrapper without a service instance. The static
 * currentPlaylist links the actions: a successful LOAD or setCurrentPlaylist supplies it, EXPAND
 * reads and then replaces it, and SAVE writes it out. Cancellation arrives through onStartCommand
 * on the main thread and reaches the worker through the volatile loader, expander and cancelled
 * fields.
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

public class Podcast24905_PlaylistManager extends IntentService {

	/** Playlist last loaded or expanded, shared for expansion and saving */
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can rely
	 * on it being non-null.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy, running on the main
	 * thread, can cancel work the worker thread has in progress; volatile makes the new objects
	 * visible to that thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared here; the LOAD and EXPAND
     * branches check it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast send its name, and
     * onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Prefixes actions and broadcasts; the extra keys below use a different prefix, so callers
	 * must use the constants rather than build keys from getActionPrefix.
	 */
	private static final String NAME_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.";

	// Shared preferences file and key under which the status is persisted
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Action intent strings
	private static final String ACTION_PREFIX = NAME_PREFIX+"action.";
	/** Loads a playlist */
	public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	/** Expands the current playlist */
	public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	/** Save last playlist */
	public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
	/** Cancel action in progress */
	public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";


	// Broadcast intent strings
	private static final String BROADCAST_PREFIX = NAME_PREFIX+"broadcast.";
	/** Notification event for successfully loaded playlist */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	/** Notification event for playlist load error - check PlaylistStatus */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	/** Notification event for saved playlist */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	/** Notification event for playlist expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	/** Load, expansion or save error occurred */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";


	// Intent extra keys
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	/** Status of current or last operation performed  */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	/** Playlist filename to load or save */
	public static final String EXTRA_HTML_FILENAME = EXTRA_PREFIX+"FILENAME";
	/** Playlist ID */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	/** How old a playlist will be allowed to be in milliseconds before being considered stale */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	/** Boolean for whether to save or not after expanding a playlist */
	public static final String EXTRA_AUTO_SAVE_EXPANDED_PLAYLIST = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/** File/s resource ID */
	public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX+"FILES_RES_ID";
	/** Titles resource ID */
	public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	/** Descriptions resource ID */
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	/** Track types resource ID */
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";



	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Podcast24905_PlaylistManager() {
		super("Podcast24905_PlaylistManager");
	}


	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist (it only
	 * applies when the age limit is above 0); leaving the extra out would apply the one-day
	 * default instead.
	 */
	static Intent createLoadIntent(Context context, String htmlFilename) {
		Intent loadIntent = new Intent(Podcast24905_PlaylistManager.ACTION_LOAD, null, context, Podcast24905_PlaylistManager.class);
		loadIntent.putExtra(Podcast24905_PlaylistManager.EXTRA_HTML_FILENAME, htmlFilename);
		loadIntent.putExtra(Podcast24905_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	public static String getActionPrefix() {
		return NAME_PREFIX;
	}


	/**
	 * Returns the loaded playlist, or null when loading is cancelled, the loader reports failure,
	 * the file is stale, or an exception is thrown. Status is set to FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING; on cancel or loader failure it is left as the caller set it (LOADING).
	 * Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
	 * exceeds the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String htmlFilename, final long max_age_millisecs) {

		Playlist ret = null;

		// Stored in the field before load starts so a cancel intent arriving mid-load can mark it
		// CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Throwable exception = null;
			PlaylistStatus failedStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before load runs, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, htmlFilename);

				if (loader.isCancelled()) {
					return ret;
				}
				else if (loader.hasFailed()) {
					return ret;
				}
				else {
					final long age = now - loader.timestamp;
					if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
						// A negative age means the clock was set back; older than the maximum age means stale
						setStatus(PlaylistStatus.STALE);
						return ret;
					}
					ret = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified before onHandleIntent replaces currentPlaylist and
					// sends BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(ret);
				}
			}
			catch (FileNotFoundException e) {
				exception = e;
				failedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				exception = e;
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (exception != null) {
				setStatus(failedStatus);
			}
		}
		return ret;
	}


	/**
	 * Reads the persisted status, so it reflects the last setStatus even from another component;
	 * returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			// The stored string is always an enum name written by persistStatus, which is what
			// valueOf requires.
			ret = (sp.contains(STATUS_KEY) ? PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
		}
		return ret;
	}


	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_HTML_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Carries the current status name so receivers can tell which failure occurred; the filename
	 * and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_HTML_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}


	/** @param key Shared preferences key to save under */
	private void persistStatus(String key, PlaylistStatus value) {

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can be read back through
				// readStatus as soon as this returns.
				editor.commit();
			}
		}
	}


	/**
	 * Lets another component supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	/**
	 * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast;
	 * otherwise the status moves SAVING to SAVED with a saved broadcast, or to ERROR_SAVING if an
	 * IOException is thrown.
	 */
	private void savePlaylist(Playlist playlistToSave, final String htmlFilename) {
		if (playlistToSave == null || htmlFilename == null || "".equals(htmlFilename)) {
			// Nothing to save or no filename to save to
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(htmlFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; because the status is SAVING at this point, onDestroy
			// will not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null) {
				try {
					loader.save(this, htmlFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(htmlFilename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(htmlFilename, null);
				}
			}
		}
	}


	/**
	 * The only place status changes, which keeps the field and the persisted value in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, status);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These checks read shared preferences rather than the field, so they work from any
	 * ContextWrapper without a bound service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Unless saving, cancel any loading or expansion still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			// Loading of playlists
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work starts so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String htmlFilename = intent.getStringExtra(EXTRA_HTML_FILENAME);
				// Default age limit of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (htmlFilename == null || "".equals(htmlFilename)) {
					// No filename to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(htmlFilename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(htmlFilename, max_age_millisecs);

					// Any cancellation is reported as CANCELLED_LOADING even when a playlist was
					// returned, and currentPlaylist is then left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(htmlFilename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_HTML_FILENAME, htmlFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Notify listener that a new playlist has NOT been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure or
						// cancellation.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_HTML_FILENAME, htmlFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			// Current list expansion
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {

					final String playlistId = playlistToExpand.id;
					// Each of the four array resource IDs defaults to 0, which names no resource,
					// so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String savePlaylistToHtmlFilename = intent.getStringExtra(EXTRA_HTML_FILENAME);
					// Auto-save needs the boolean extra and a filename other than the empty
					// string; a null filename passes this test, but savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveCurrentlyPlaylistAfterExpanding = (!"".equals(savePlaylistToHtmlFilename) && intent.getBooleanExtra(EXTRA_AUTO_SAVE_EXPANDED_PLAYLIST, false));

					Playlist expandedPlaylist = null;
					Resources r = null;
					// A cancel received before expansion starts skips the work and reports
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null && (r = getResources()) != null) {

						// Stored in the field so a cancel intent or onDestroy can stop it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

						if (expander != null) {
							final String[] aliURLs = r.getStringArray(filesResId);
							final String[] titleSources = r.getStringArray(titlesResId);
							final String[] descriptionSources = r.getStringArray(descriptionsResId);
							final String[] trackTypeSources = r.getStringArray(trackTypesResId);

							// Copies the current playlist's metadata onto the expander so the
							// built playlist keeps it.
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;

							expandedPlaylist = expander.expand(aliURLs, titleSources, descriptionSources, trackTypeSources).build();
						}
					}
					
					// A cancel during expand is only seen here, after it returns; any result it
					// produced is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist; the static
						// field is replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveCurrentlyPlaylistAfterExpanding) {
							// Runs after the expanded broadcast, so the status moves on from
							// EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, savePlaylistToHtmlFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist: the error broadcast carries neither a filename nor a
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_HTML_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			// ACTION_CANCEL is handled in onStartCommand
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still passed to super and queued, and onHandleIntent
	 * matches no branch for it; stopSelf leads to onDestroy, which checks the loader and expander
	 * again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
