/*
 * Carries out playlist load, expand, save and cancel requests that arrive as intents, one at a
 * time on the IntentService worker thread. Each step is recorded through setStatus, both in a
 * field and in private SharedPreferences, so readStatus and the isLoading/isSaving helpers can
 * report progress from elsewhere. Each outcome is announced through LocalBroadcastManager. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save read,
 * so they depend on an earlier load or setCurrentPlaylist. Cancel is intercepted in
 * onStartCommand, which flags the running loader or expander; the worker checks those flags after
 * loading or expanding.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24873_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts" +
			".Podcast24873.PlaylistManager.action.";
	static final String BROADCAST_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts" +
			".Podcast24873.PlaylistManager.broadcast.";

	static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "CANCEL";

	static final String TAG_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.";

	/**
	 * Private preferences file holding the last status under STATUS_KEY_NAME; setStatus writes it
	 * and readStatus reads it.
	 */
	static final String PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager";

	static final String STATUS_KEY_NAME = "STATUS";

	// Used when a load request carries no maximum age: one day
	static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

	static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Shared by every instance of the service and by the static getters; replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand and read on the worker thread, hence volatile; it is only ever set
	 * to true, so later load or expand requests handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;

	public Podcast24873_PlaylistManager() {
		super("Podcast24873_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default applies
	 * only when the extra is missing entirely.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
				Podcast24873_PlaylistManager.class);

		// Add the playlist information as extras to the intent
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);    // 0 means any age
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text is turned back into an
	 * enum constant by name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences prefs =
				c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(STATUS_KEY_NAME))) {

			statusName = prefs.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getTagPrefix() {
		return TAG_PREFIX;
	}


	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or when an IO
	 * error occurs; the playlist is returned only when it is fresh. Time is sampled before load so
	 * the age is measured from when the request started.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSeconds) {

		Playlist result = null;
		// Kept in the volatile field rather than a local so onStartCommand and onDestroy can mark
		// it cancelled from another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// Check the file has loaded properly and is not stale
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModifiedAge = now - loader.timestamp;
					// With a one-day max age of 86,400,000 ms and a file timestamp two days old,
					// the age is 172,800,000, which exceeds the limit, so the status is STALE; a
					// timestamp in the future gives a negative age and is also stale.
					if ((maxAgeMilliSeconds > 0) && (lastModifiedAge < 0 || lastModifiedAge > maxAgeMilliSeconds)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other IO errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field, which is why onDestroy leaves the loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader((playlist));
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated before it is persisted because broadcastError and the NOT_LOADED
		// message read status.name() from the field.
		status = newStatus;
		saveStatus(STATUS_KEY_NAME, newStatus);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Static getters

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
	}

	/**
	 * Broadcast messages
	 */

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS carries the current status field, so each caller sets the status first; the
	 * filename and ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	// Android methods

	@Override
	public void onCreate() {
		super.onCreate();

		// Set up event broadcasting
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Abort the load or expansion task nicely
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// LOADING is persisted before the work starts so isLoadingOrExpanding reports true
				// during the load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
				if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked before the result, so a playlist that loads fully is
					// still discarded once cancel has arrived; a cancelled expander from an
					// earlier request also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces currentPlaylist, which later expand
							// and save requests use.
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, playlistFilename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(msg);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure without throwing.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(msg);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static currentPlaylist; when it is null, the
				// request ends in ERROR_EXPANDING with no ID.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistID = playlist.id;
					// Each ID must name a string-array resource; the four arrays are passed to
					// expand in the order urls, titles, descriptions, track types.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the follow-up save; a null filename does not,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {

						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander =
										new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] urls = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypeNames = resources.getStringArray(trackTypesResID);

									// The ID and title go to the constructor, and these fields
									// copy the rest of the source metadata so the expanded
									// playlist keeps it.
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expandedPlaylist =
											expander.expand(urls, titles, descriptions, trackTypeNames).build();
								}
							}
						}
					}

					// A cancelled expander wins over a built result, so a playlist completed after
					// cancel is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE request writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(msg);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, moving the status on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it is null, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expansion already running on the worker. stopSelf ends the service, and onDestroy repeats
	 * the cancellation for anything still pending or running. The cancel intent is still handed to
	 * super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
