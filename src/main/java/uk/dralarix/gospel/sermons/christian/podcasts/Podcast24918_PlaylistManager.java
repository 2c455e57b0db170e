/*
 * A background IntentService that loads, expands and saves a Playlist one request at a time on its
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through readStatus and its helpers. The loaded or expanded playlist is kept in
 * a static field shared across the process, and expand and save requests act on that shared
 * playlist. A cancel request is handled on the main thread in onStartCommand, which sets flags
 * that the worker checks after loading or expanding.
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

public class Podcast24918_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller in the process; the broadcast helpers set it before
	 * sending, so a receiver calling getCurrentPlaylist sees the new playlist.
	 */
	private static Playlist        currentPlaylist;
	private          LocalBroadcastManager     broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean                  cancelled;
	private volatile PlaylistStatus           status         = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader  playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private static final String STATUS = "STATUS";

	private static final String ACTION_PREFIX    = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.";
	private static final String PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager";
	private static final String EXTRA_PREFIX     = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

	private static final String FILENAME             = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS    = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS         = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID          = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Podcast24918_PlaylistManager() {
		super("Podcast24918_PlaylistManager");
	}

	/* package */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN until setStatus has stored a value; stored values come from
		// PlaylistStatus.name(), so valueOf maps them back to the same constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/* package */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/* package */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	/* package */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast24918_PlaylistManager.class);
		result.putExtra(Podcast24918_PlaylistManager.FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra would get one day instead.
		result.putExtra(Podcast24918_PlaylistManager.MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
		// an error broadcast.
		if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, before earlier queued
		// intents finish, so a cancel can reach a load or expand that is already running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left alone on destroy, so a write that has started
		// is not cut off; only a pending or running load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call made right after this sees the new
		// value.
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch ends with exactly one broadcast describing the outcome, and listeners tell
		// them apart by action plus the EXTRA_STATUS name.
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			} else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast24918_PlaylistManager.FILENAME);
				// Intents without this extra treat playlists older than one day as stale.
				long maxAge = intent.getLongExtra(Podcast24918_PlaylistManager.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a playlist that loaded is dropped
					// and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// No cancellation and no playlist: the broadcast carries the status set by
						// loadPlaylist, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion adds tracks to the shared current playlist, so an expand request does
				// nothing useful until a load or an earlier expand has set it.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this check, so the save flag is still read, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, and
							// its metadata is copied below, so the expanded playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								// The four resource ids come from intent extras and are read here
								// as string arrays holding the files, titles, descriptions and
								// track types passed to expand.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(types);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel that arrives during expansion
					// turns the result into CANCELLED_EXPANDING even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Set to EXPANDED before any save, so status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here first makes the status
				// visible before the current playlist is looked up.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field so that onStartCommand and onDestroy can mark this loader cancelled
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from when the request began rather
				// than when the read finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: maxAge is 86,400,000 ms (one day) and the saved timestamp is 25
					// hours old, so age is 90,000,000, which is more than maxAge, and the result
					// is STALE with a null playlist. A timestamp in the future gives a negative
					// age and is also treated as stale.
					if (maxAgeMillis > 0L) {
						if ((age < 0) || (age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// If load was cancelled or failed without throwing, this is skipped, the
					// status stays LOADING and null is returned.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read at send time, so callers must call setStatus before broadcastError for
		// receivers to get the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast goes out, so receivers that
			// react to it read the expanded playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * These are set during class initialisation through getActionPrefix; callers building intents
	 * must use the same strings.
	 */
	private static final String ACTION_LOAD        = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE        = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND      = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL      = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PREFIX = "broadcast.";
	/**
	 * Broadcast actions share the action prefix, while extras use EXTRA_PREFIX, a different
	 * prefix, so receivers must read extras with the EXTRA_PREFIX keys.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED   = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_PREFIX + "ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
