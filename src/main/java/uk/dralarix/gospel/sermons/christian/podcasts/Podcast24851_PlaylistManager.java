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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24851_PlaylistManager extends IntentService {
	/**
	 * Track whether cancellation has been requested.
	 * 
	 * <p >This will be written to by the UI thread and read by the worker thread, and thus needs to be volatile.</p>
	 */
	private volatile boolean cancelRequested;
	/**
	 * Handles loading and saving of {@link Playlist Playlists}.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Handles expanding of {@link Playlist Playlists}.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Broadcast messages to other components within the application.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The status of the current playlist. It is also stored in the {@link SharedPreferences}
	 * so that it can be read by other components.
	 * 
	 * <p >This is marked as 'volatile' but this may not correctly enforce it's visibility
	 * to all threads within this process because {@link ContextWrapper#getSharedPreferences(String, int)}
	 * is used to access it.</p>
	 * 
	 * @see #readStatus(ContextWrapper)
	 * @see #writeStatusPreference(String, PlaylistStatus)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Name for the {@link SharedPreferences} where information about the {@link Playlist} 
	 * is stored.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = 
			"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager";
	/**
	 * Name for the Intent extra holding the filename of the playlist.
	 */
	public static final String FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	/**
	 * Name for the Intent extra identifying the current playlist.
	 */
	public static final String PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name for the {@link SharedPreferences} entry identifying the status of the
	 * current playlist.
	 */
	public static final String STATUS = "STATUS";
	/**
	 * Name for the Intent extra holding the status of the current playlist.
	 */
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	/**
	 * Name for the Intent extra specifying the number of milliseconds a {@link Playlist} is
	 * considered not to be stale, i.e. when the age of the {@link Playlist}
	 * is newer than this then the {@link Playlist} is fresh but if it's older then it's stale.
	 */
	private static final String MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Names for the Intent extras used when expanding a Playlist.
	 */
	private static final String FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name for the Intent action that loads a Playlist.
	 */
	private static final String ACTION_LOAD = 
			getActionPrefix() +  "action.LOAD";
	/**
	 * Name for the Intent action that expands a Playlist.
	 */
	private static final String ACTION_EXPAND = 
			getActionPrefix() +  "action.EXPAND";
	/**
	 * Name for the Intent action that saves a Playlist.
	 */
	private static final String ACTION_SAVE = 
			getActionPrefix() +  "action.SAVE";
	/**
	 * Name for the Intent action that cancels the current work.
	 */
	private static final String ACTION_CANCEL = 
			getActionPrefix() +  "action.CANCEL";

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no limit, so a
	 * saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast24851_PlaylistManager.class);
		loadIntent.putExtra(FILENAME, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public Podcast24851_PlaylistManager() {
		super("Podcast24851_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.";
	}

	/**
	 * Load a playlist from persistent storage.
	 * 
	 * @param filename The filename from which to load the playlist.
	 * @param maxAgeMillis The number of milliseconds a {@link Playlist} is
	 * considered not to be stale, i.e. when the age of the {@link Playlist}
	 * is newer than this then the {@link Playlist} is fresh but if it's older then it's stale.
	 * @return The playlist. {@code null} if it could not be read or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader per call replaces the one that onDestroy and onStartCommand cancel, so a
		// cancel reaches only the current load.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// The time is taken before open, so the age is measured from when loading began.
				long dateNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader was cancelled or failed without throwing, no status is set here
				// and null is returned; the caller decides what to report.
				if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
					long playlistAge = dateNow - playlistStore.timestamp;
					// A maxAgeMillis of 0 or less accepts any age. Otherwise the age must lie in
					// 0..maxAgeMillis. With the 86,400,000 ms default, a playlist saved 2 hours
					// ago (age 7,200,000) is fresh, one saved 25 hours ago is stale, and one whose
					// save time is in the future (negative age) is also stale.
					if (maxAgeMillis <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, kept distinct from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * These checks read the status from shared preferences rather than the field, so any component
	 * holding a ContextWrapper can use them, not only this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				Podcast24851_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(STATUS))) {
			// The stored text must be the name of a PlaylistStatus constant; otherwise valueOf
			// throws IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Tell the registered {@link BroadcastReceiver BroadcastReceivers} that the {@link Playlist} 
	 * has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell the registered {@link BroadcastReceiver BroadcastReceivers} that there 
	 * was an error handling the {@link Playlist}.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before broadcasting an
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Update persistent storage of the status of the current playlist.
	 * 
	 * @param key {@link #STATUS}
	 * @param newStatus The new value of the status of the
	 * current playlist.
	 */
	private void writeStatusPreference(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so once setStatus returns, readStatus in other
				// components sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The last {@link Playlist} that was in use by the application.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast24851_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the {@link Playlist} with the given name.
	 * @param playlist The Playlist to save. May be {@code null}.
	 * @param filename The name by which to save the Playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING path.
		if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save out of the error report below; an
				// IOException does fall through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		String text;
		text = null;
		broadcastError(filename, text);
	}

	/**
	 * Update the status of the current playlist and persist it to long-term storage.
	 * @param newStatus The new status of the current playlist to store.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated before the preference so that error broadcasts built right after
		// this use the new status.
		status = newStatus;
		writeStatusPreference(STATUS, newStatus);
	}

	/**
	 * Return the last {@link Playlist} that was in use by the application.
	 * @return the Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast24851_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through broadcastManager, so it must be set here before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running, and only load work is cancelled. The expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			//		Don't cancel a save that is in progress.
			if ((playlistStore != null) && 
					(playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// Without the extra the limit is one day (24*60*60*1000 = 86,400,000 ms);
				// createLoadIntent sets it to 0 instead.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename == null) || (filename.equals(""))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					String text;
					text = null;
					broadcastError(filename, text);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over a loaded playlist, so a
					// cancelled load never becomes currentPlaylist.
					if ((cancelRequested) || 
							((playlistStore != null) && playlistStore.isCancelled()) || 
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						String text;
						text = null;
						broadcastError(filename, text);
					} else if (p != null) {
						if (p != null) {
							Intent resultBroadcast = new Intent();
							resultBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							resultBroadcast.putExtra(FILENAME, filename);
							resultBroadcast.putExtra(PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(resultBroadcast);
						}
					} else {
						// Reached when loadPlaylist returned null. The status extra then holds
						// STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed
						// without throwing.
						Intent resultBroadcast = new Intent();
						resultBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						resultBroadcast.putExtra(EXTRA_STATUS, status.name());
						resultBroadcast.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(resultBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from currentPlaylist, so a playlist must have been
				// loaded or set with setCurrentPlaylist first.
				Playlist source = currentPlaylist;
				Playlist expanded = null;
				String filename;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					String text;
					text = null;
					broadcastError(text, text);
				} else {
					// Each resource id defaults to 0, which is not a valid resource id, so all
					// four extras must be given or getStringArray below throws.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(FILENAME);
					// Only the empty string is excluded here. A null filename passes, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						String text;
						text = null;
						broadcastError(text, source.id);
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);	
							if (playlistExpander != null) {
								String[] strFiles = resources.getStringArray(filesResId);
								String[] strTitles = resources.getStringArray(titlesResId);
								String[] strDescriptions = resources.getStringArray(descriptionsResId);
								String[] strTrackTypes = resources.getStringArray(trackTypesResId);
								// These fields are copied from the source so the expanded playlist
								// keeps them.
								playlistExpander.category = source.category;
								playlistExpander.author = source.author;
								playlistExpander.imageUrl = source.imageUrl;
								expanded = playlistExpander.expand(strFiles, strTitles, strDescriptions, strTrackTypes).build();
							}
						}
					}
					// Cancellation is checked after expanding and takes priority over a finished
					// result.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						String text = null;
						broadcastError(text, source.id);
					}  else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent resultBroadcast = new Intent();
							resultBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before saving, so later save or expand
							// requests work on the expanded playlist.
							currentPlaylist = expanded;
							resultBroadcast.putExtra(PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(resultBroadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						String text;
						text = null;
						broadcastError(text, source.id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when the request is handled, which may
				// differ from when it was sent.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here because onHandleIntent takes intents one at a time and
				// would see it only after the current work finished. cancelRequested is never
				// cleared, so later requests to this instance also report cancellation.
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
