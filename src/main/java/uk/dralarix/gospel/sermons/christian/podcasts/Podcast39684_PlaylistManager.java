/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share one prefix. onHandleIntent
 * picks a branch by intent action: loadPlaylist, the inline expansion step, or savePlaylist. Each
 * branch records its progress through setStatus, which keeps the status in a volatile field and
 * also writes it to private shared preferences, so readStatus and the static query helpers can
 * check it from any context. The last loaded or expanded playlist is kept in a static field that
 * other classes reach through getCurrentPlaylist and setCurrentPlaylist. Cancel requests are
 * caught in onStartCommand on the main thread, so they can reach a load or expansion that is
 * already running.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static uk.dralarix.gospel.sermons.christian.podcasts.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields below are written on the worker thread and read or changed on the main
 * thread by onStartCommand and onDestroy, so writes from either side stay visible to the other.
 */
public class Podcast39684_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix also returns this prefix, and every action and broadcast name below is built
	 * from it.
	 */
	private static final String PREFIX_INTENT_ACTION_ = 
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX_INTENT_ACTION_ + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX_INTENT_ACTION_ + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX_INTENT_ACTION_ + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX_INTENT_ACTION_ + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_ERROR_ = 
			PREFIX_INTENT_ACTION_ + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			PREFIX_INTENT_ACTION_ + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			PREFIX_INTENT_ACTION_ + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			PREFIX_INTENT_ACTION_ + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			PREFIX_INTENT_ACTION_ + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This preferences file holds only the status, stored under PREFS_KEY_STATUS as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME =
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Set in onCreate, so it is available before the first intent is handled; its broadcasts stay
	 * inside this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true by a CANCEL intent and never cleared in this class, so load and expand requests
	 * handled later by the same service instance also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. It is always assigned before the matching
	 * broadcast is sent, so receivers calling getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds UNKNOWN until the first setStatus call. broadcastError and the NOT_LOADED broadcast
	 * send this value as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	public Podcast39684_PlaylistManager() {
		super("Podcast39684_PlaylistManager");
	}

	/**
	 * Updates the in-memory status and the persisted copy together. persistStatus uses commit,
	 * which writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_KEY_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running load unless a save is in progress
		if (status != SAVING) {
			// The status check matters because savePlaylist stores its saving loader in
			// playlistLoader. During SAVING that field holds the saver, and it is left untouched
			// here.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, a pending or running expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets its status first, then broadcasts one result and returns, so every load,
	 * expand or save request produces exactly one broadcast from its own branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Setting LOADING first lets isLoadingOrExpanding report true for the whole load.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the maximum age defaults to one day. createLoadIntent
				// passes 0, which turns off the staleness check in loadPlaylist.
				final long maxAgeMilliseconds = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours
				Playlist playlist = null;
				boolean showError;
				// A null or empty filename skips loading entirely and ends in the ERROR_LOADING
				// broadcast below.
				if (filename == null || "".equals(filename)) {
					showError = true;
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					showError = false;
					// Check for cancellation
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation takes priority over a result, so a playlist that did load
						// is dropped and currentPlaylist is left unchanged. The check also looks
						// at playlistExpander, which may still hold the expander from an earlier
						// expand request.
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; //set the current playlist BEFORE sending the broadcast
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						// Receivers can tell these cases apart by this value.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				// showError is true only when no filename was given.
				if (showError) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// The static field is read once into a local, so a setCurrentPlaylist call from
				// elsewhere cannot change which playlist is expanded part-way through.
				final Playlist preExpansionPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (preExpansionPlaylist != null) {
					playlistId = preExpansionPlaylist.id;
					// Get the resource ids for the arrays that we want
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still gives
					// true. For example, filename null and flag true lead, after EXPANDED, to
					// savePlaylist(..., null), which broadcasts ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips building an expander for this
					// request.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, preExpansionPlaylist.id);
					} else if (preExpansionPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander is made for each request and stored in the field, so
							// a CANCEL intent or onDestroy can reach it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(
									preExpansionPlaylist.id, preExpansionPlaylist.title);
							if (playlistExpander != null) {
								final String[] filesArray = 
										resources.getStringArray(filesResId);
								final String[] titlesArray = 
										resources.getStringArray(titlesResId);
								final String[] descriptionsArray = 
										resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = 
										resources.getStringArray(trackTypesResId);
								// The id and title go in through the constructor; image,
								// description and author are copied here from the playlist being
								// expanded.
								playlistExpander.imageUrl = preExpansionPlaylist.imageUrl;
								playlistExpander.description = preExpansionPlaylist.description;
								playlistExpander.author = preExpansionPlaylist.author;
								expandedPlaylist = playlistExpander.
										expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).
										build();
							}
						}
					}
					// Check for cancellation
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// A cancellation during expand discards expandedPlaylist, so
						// currentPlaylist still holds the pre-expansion playlist.
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(EXPANDED);
							// AudioService receives the expanded playlist, before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist; //set the current playlist BEFORE sending the broadcast
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs synchronously on the same worker thread after the
							// EXPANDED broadcast, so the status then moves to SAVING and ends at
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Reached when getResources returned null, so no expander was built.
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand; the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment. A null playlist or a
				// missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
	 * that is running now instead of waiting behind it. The cancel intent is still passed to super
	 * and later arrives at onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when loading succeeded and the data is fresh; every other outcome
	 * returns null and leaves the reason in status. Example: with a maximum age of 86,400,000 ms
	 * and a timestamp two days old, age is 172,800,000, so the status becomes STALE and null is
	 * returned. A timestamp in the future makes age negative, which also counts as STALE.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliseconds) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so time spent loading does not add to the
				// computed age.
				final long then = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Status stays LOADING here, and onHandleIntent decides what to report.
				if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
					// Do nothing
				} else {
					final long age = then - playlistLoader.timestamp;
					// A max age of 0 or less disables the staleness check
					if (maxAgeMilliseconds > 0L &&
							(age < 0L || age > maxAgeMilliseconds)) {
						setStatus(STALE);
					} else {
						// AudioService receives the playlist before the caller assigns
						// currentPlaylist and broadcasts.
						result = playlistLoader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return PREFIX_INTENT_ACTION_;
	}

	/**
	 * The caller still has to start the service with this intent. A maximum age of 0 means loads
	 * made from it are never treated as stale.
	 */
	static Intent createLoadIntent (final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, 
				null, context, Podcast39684_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance. A status committed by an earlier process remains, for example LOADING if
	 * that process ended mid-load.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EXPANDING;
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString(
						PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Success broadcasts SAVED and returns early. A missing filename, a null playlist or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean showError;
		if (filename == null || "".equals(filename)) {
			showError = true;
		} else {
			if (playlist != null) {
				setStatus(SAVING);
				// Storing the saver in playlistLoader is what the SAVING check in onDestroy
				// protects; a CANCEL intent would still mark it CANCELLED.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						setStatus(SAVED);
						broadcastSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			showError = true;
		}
		if (showError) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status name tells receivers which failure or cancellation happened. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR_);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
}
