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

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is stored in shared preferences, so an activity created later can still find out the
 * outcome.
 */
public class Podcast24912_PlaylistManager extends IntentService {

	/**
	 * Prefix of the actions and broadcasts of this service.
	 */
	private static final String sPActionPrefix = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.";
	private static final String sPActionLoad = sPActionPrefix + "action.LOAD";
	private static final String sPActionExpand = sPActionPrefix + "action.EXPAND";
	private static final String sPActionSave = sPActionPrefix + "action.SAVE";
	private static final String sPActionCancel = sPActionPrefix + "action.CANCEL";
	private static final String sPActionPlaylistLoaded = sPActionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String sPActionPlaylistExpanded = sPActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String sPActionPlaylistSaved = sPActionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String sPActionPlaylistNotLoaded = sPActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String sPActionError = sPActionPrefix + "broadcast.ERROR";
	private static final String sPExtraPrefix = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	private static final String PExtraFilename = sPExtraPrefix + "FILENAME";
	// Extra indicates max age in milliseconds for loading of stale playlist.
	private static final String PExtraMaxAgeMilliSecs = sPExtraPrefix + "MAX_AGE_MILLISECS";
	private static final String PExtraStatus = sPExtraPrefix + "STATUS";
	private static final String PExtraPlaylistId = sPExtraPrefix + "PLAYLIST_ID";
	private static final String PExtraSaveAfterExpanding = sPExtraPrefix + "SAVE_AFTER_EXPANDING";

	private static final String PExtraFilesResId = sPExtraPrefix + "FILES_RES_ID";
	private static final String PExtraTitlesResId = sPExtraPrefix + "TITLES_RES_ID";
	private static final String PExtraDescriptionsResId = sPExtraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String PExtraTrackTypesResId = sPExtraPrefix + "TRACK_TYPES_RES_ID";
	private static final String sPPreferencesName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager";

	/**
	 * Volatile because the worker thread writes it while onDestroy() reads it on the main thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager mBroadcastManager;

	// The playlist that loaded successfully or was saved most recently. 
	private static Playlist sPLoadedPlaylist;

	// Playlist loader.
	private volatile PlaylistLoader mPLoader;
	
	// Playlist expander.
	private volatile PlaylistExpander mPExpander;
	
	// Set to true if playlist expansion or loading cancelled.
	private volatile boolean mCancelled;

	public Podcast24912_PlaylistManager() {
		super("Podcast24912_PlaylistManager");
	}

	/**
	 * Helper method to generate an intent to trigger a playlist load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(sPActionLoad, null, context, Podcast24912_PlaylistManager.class); 

		// Add extras.
		intent.putExtra(PExtraFilename, filename);
		// A max age of 0 turns the staleness check off. When the extra is absent, onHandleIntent()
		// falls back to 86400000 ms (24 * 60 * 60 * 1000, one day).
		intent.putExtra(PExtraMaxAgeMilliSecs, 0L);

		return intent;
	}

	/**
	 * Returns action prefix used by this service.
	 */
	public static String getActionPrefix() {
		return sPActionPrefix;
	}

	/**
	 * Loads playlist from file.  If max age provided, the playlist is rejected as stale when its age
	 * exceeds the max age.
	 * @param filename Filename of the file from which to read the playlist.
	 * @param maxAgeMilliSecs Maximum age in milliseconds that the playlist is allowed to be.
	 * @return A playlist or null. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		mPLoader = new PlaylistLoader();
		if (mPLoader != null) {
			try {
				// Taken before load(), so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				mPLoader.load(this, filename);
				// Returns null with the status left as the caller set it (LOADING). No STALE or
				// error status is written here.
				if (mPLoader.isCancelled() || mPLoader.hasFailed()) {
					// Cancelled or failed while loading.
					return loadedPlaylist;
				}
				long loadedVersionTime = mPLoader.timestamp;
				long ageMilliSecs = now - loadedVersionTime;
				// Only applies when maxAgeMilliSecs is above 0. A version time in the future
				// (negative age) also counts as stale. For example, a limit of 86400000 and a
				// playlist 25 hours old gives an age of 90000000, so it is STALE.
				if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
					// Too stale to do anything with.
					setStatus(PlaylistStatus.STALE);
				} else {
					// Not too stale or not stale at all.
					loadedPlaylist = mPLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent() stores the playlist in
					// sPLoadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException fnfe) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Status indicates availability of playlist and whether it's currently loading, expanding or saving, so when
	 * the activity is created after the service has started or finished, it's aware of the outcome and can access
	 * the resulting playlist etc as appropriate.  If service actually finished before activity was created, activity 
	 * won't receive the broadcast and can load the results of the service itself, using the status to determine 
	 * what (if anything) is available.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = ctxWrapper.getSharedPreferences(sPPreferencesName, Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			// The key must match the "STATUS" key written by setStatus(). valueOf() throws if the
			// stored text is not a PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcast playlist saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(sPActionPlaylistSaved);
		// Receivers' filters must include CATEGORY_DEFAULT, because every category on the intent
		// has to appear in the filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add extras.
		intent.putExtra(PExtraFilename, filename);

		mBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(sPActionError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add extras.
		intent.putExtra(PExtraStatus, mStatus.name());
		// Missing values are left out, so receivers get null from getStringExtra() rather than an
		// empty key.
		if (filename != null) intent.putExtra(PExtraFilename, filename);
		if (playlistId != null) intent.putExtra(PExtraPlaylistId, playlistId);

		mBroadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences(sPPreferencesName, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus() sees the new status as soon as
				// setStatus() returns.
				editor.commit();					
			}
		}
	}
	
	/**
	 * Static, so it is shared by every service instance and its callers, with no synchronization.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sPLoadedPlaylist = playlist;
	}

	/**
	 * Saves playlist to file.  On success, broadcasts that the playlist was saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips saving and ends as ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mPLoader = new PlaylistLoader(playlist);
			if (mPLoader != null) {
				try {
					mPLoader.save(this, filename);
					saved = true;

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the stored status the same. The broadcasts read mStatus and
	 * the activity reads the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		writeStatusPref("STATUS", status);
	}

	/**
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return sPLoadedPlaylist;
	}

	/**
	 * Is a playlist expanding, according to the stored status?
	 * @param ctxWrapper
	 * @return True if a playlist was expanding.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		// Reads the stored value, which outlasts the service. It reports the last status written,
		// not necessarily work that is still running.
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist loading or expanding, according to the stored status?
	 * @param ctxWrapper
	 * @return True if a playlist was loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist saving or expanding, according to the stored status?
	 * @param ctxWrapper
	 * @return True if a playlist was saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if (mStatus != PlaylistStatus.SAVING && mPLoader != null) {
			if (mPLoader.isRunning() || mPLoader.isPending()) {
				mPLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mPExpander != null) {
			if (mPExpander.isRunning() || mPExpander.isPending()) {
				mPExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * IntentService method that runs on a separate thread; if there are multiple intents, each waits
	 * until the previous one has finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (sPActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(PExtraFilename);
				long maxAgeMilliSecs = intent.getLongExtra(PExtraMaxAgeMilliSecs, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel seen through the service flag, the loader or the expander reports
					// CANCELLED_LOADING, even if the file was read.
					if (!mCancelled && ((mPLoader == null || !mPLoader.isCancelled()) && (mPExpander == null || !mPExpander.isCancelled()))) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(sPActionPlaylistLoaded);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so receivers calling
								// getCurrentPlaylist() get this playlist.
								sPLoadedPlaylist = loadedPlaylist;
								// Add extras.
								loadedIntent.putExtra(PExtraFilename, filename);
								loadedIntent.putExtra(PExtraPlaylistId, loadedPlaylist.id);

								mBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(sPActionPlaylistNotLoaded);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Add extras
							notLoadedIntent.putExtra(PExtraStatus, mStatus.name());
							notLoadedIntent.putExtra(PExtraFilename, filename);

							mBroadcastManager.sendBroadcast(notLoadedIntent);
						}
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
			} else if (sPActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded or expanded playlist. If there is none, the
				// result is ERROR_EXPANDING with no id.
				Playlist playlist = sPLoadedPlaylist;

				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array resource ids must be supplied. A missing extra gives 0, which
					// getStringArray() cannot resolve.
					int filesResId = intent.getIntExtra(PExtraFilesResId, 0);
					int titlesResId = intent.getIntExtra(PExtraTitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(PExtraDescriptionsResId, 0);
					int trackTypesResId = intent.getIntExtra(PExtraTrackTypesResId, 0);
					String filename = intent.getStringExtra(PExtraFilename);
					// An empty filename turns off saving. A null filename still passes here, and
					// savePlaylist() then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PExtraSaveAfterExpanding, false); 

					// Retrieve and expand playlist.
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
					} else {
						Resources res = null;
						if (playlist != null && (res = getResources()) != null) {
							PlaylistExpander expander = new PlaylistExpander(playlist.id, playlist.title); 
							if (expander != null) {
								mPExpander = expander;
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Add stored data.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								PlaylistExpander pe = expander.expand(files, titles, descriptions, trackTypes);
								expandedPlaylist = pe.build();

							}
						} 
					}
					// A cancel that arrives during expansion throws away the result: nothing is
					// stored or broadcast as expanded.
					if (mPExpander != null && mPExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
					}

					// Broadcast "playlist expanded".
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						if (expandedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(sPActionPlaylistExpanded);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							sPLoadedPlaylist = expandedPlaylist;
							// Add extras.
							loadedIntent.putExtra(PExtraPlaylistId, expandedPlaylist.id);

							mBroadcastManager.sendBroadcast(loadedIntent);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, null);

				}
			} else if (sPActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If it is null, savePlaylist() reports
				// ERROR_SAVING.
				Playlist loadedPlaylist = sPLoadedPlaylist;
				String filename = intent.getStringExtra(PExtraFilename);
				savePlaylist(loadedPlaylist, filename);
			} else if (sPActionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Cancels loading, expansion or saving process if in process, but will still call onHandleIntent() for the intent!
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a load or expansion already
			// running on the worker thread sees the cancel.
			if (sPActionCancel.equals(action)) {
				mCancelled = true;
				if (mPLoader != null) {
					mPLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mPExpander != null) {
					mPExpander.cancel();
				}
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent(), including the cancel intent itself.
		return super.onStartCommand(intent, flags, startId);
	}
}
