/*
 * Runs playlist work in a background queue. LOAD reads a playlist file, EXPAND builds a larger
 * playlist on the current one from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in a field and also in private shared
 * preferences, so other components can poll it through the static is... checks without holding the
 * service. Results go out as local broadcasts. A loaded or expanded playlist becomes the static
 * current playlist, which later EXPAND and SAVE requests work from. A CANCEL intent takes effect
 * as soon as it arrives by flagging the running loader or expander.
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

public class Podcast24801_PlaylistManager extends IntentService {
	/**
	 * Set by a CANCEL request on the main thread and read on the worker thread. Nothing in this
	 * class resets it, so once set it marks every later LOAD or EXPAND handled by this instance as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist. Within this class, only a successful LOAD or
	 * EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds whichever loader the latest load or save created, so onStartCommand and onDestroy can
	 * flag it as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Podcast24801_PlaylistManager() {
		super("Podcast24801_PlaylistManager");
	}

	/**
	 * Reads the last status written by any instance and returns UNKNOWN when none is stored. A
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager",
																											MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status, which goes into broadcasts, in step with the stored one that the
	 * static checks read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every action and broadcast name used here begins with this prefix, for example the prefix
	 * followed by action.LOAD.
	 */
	public static String getActionPrefix() {return "uk.dralarix.gospel.sermons.christian.podcasts" + ".Podcast24801.PlaylistManager" + ".";}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The current status goes in as the STATUS extra, so receivers can tell which failure or
	 * cancellation happened. The file name and playlist id are added only when not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a stored playlist however old it is. A LOAD
	 * intent without this extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.LOAD", null, context, Podcast24801_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING. Otherwise
	 * the status stays SAVING during the write, which also stops onDestroy from cancelling it. On
	 * success it becomes SAVED with a PLAYLIST_SAVED broadcast; an IOException gives ERROR_SAVING
	 * with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		boolean errorSaving = playlist == null || fileName == null || "".equals(fileName);

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces any earlier loader in the shared field, so a later CANCEL
			// or onDestroy acts on this one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,
									 fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough. Every
	 * other outcome returns null, with the reason left in the status. If the loader reports
	 * failure without throwing, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Example: with maxAgeMillisecs of one day (86,400,000) and a timestamp
						// 90,000,000 ms before now, the age is over the limit and the result is
						// STALE. A timestamp later than now gives a negative age, which is also
						// STALE when a positive maximum is set.
						long age = now - loader.timestamp;
						// A non-positive maximum age accepts a playlist of any age
						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// The audio service is told before the caller checks for cancellation,
							// so it hears of the playlist even if the request is then reported as
							// cancelled.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as a load error, and no stack trace
				// is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is flagged as
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// earlier work is still running on the worker thread. The CANCEL intent is still passed on
		// and queued, but onHandleIntent has no branch for it.
		if (intent != null) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.CANCEL".equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status stays LOADING until loadPlaylist sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist result = null;
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day count as stale.
				long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				boolean fileError = fileName == null || "".equals(fileName);
				if (! fileError) {
					result = loadPlaylist(fileName, maxAge);

					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (result != null) {
						if (result != null) {
							final Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							loadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
							loadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(loadedBroadcast);
						}
					} else {
						// Covers stale, missing and unreadable files; the STATUS extra says which
						// one.
						final Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a current playlist from an earlier LOAD or EXPAND. Without one it
				// fails with ERROR_EXPANDING and a broadcast that carries no file name or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				String playlistId = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				boolean errorExpanding = currentPlaylist == null;
				if (errorExpanding) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currentPlaylist.id;
					// Each of the four array ids defaults to 0 when absent, so callers must supply
					// all four for getStringArray to find the arrays.
					int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the flag set and a name that is not empty. A null
					// name still passes this check and then fails inside savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// copies its description, author and image URL. The expanded playlist
							// keeps those values, while its tracks come from the four arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander reports CANCELLED_EXPANDING even if a playlist was
					// built. With no expander, as when getResources returned null, the result
					// stays null and ERROR_EXPANDING is reported.
					if (expander == null || (expander != null && ! expander.isCancelled())) {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist. The current playlist is replaced
							// only below.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								final Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(result);
								expandedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", result.id);
								broadcastManager.sendBroadcast(expandedBroadcast);
							}
							// Saving runs after the broadcast and sets the status to SAVING, then
							// SAVED or ERROR_SAVING, so the EXPANDED status does not stay.
							if (saveAfterExpanding) {
								savePlaylist(result, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever playlist is current when this intent is handled. That can differ
				// from the one current when SAVE was sent if an earlier queued LOAD or EXPAND
				// replaced it.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}
}
