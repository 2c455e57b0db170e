/*
 * Runs playlist loading, expanding and saving as background jobs in an IntentService, which
 * handles one intent at a time on a worker thread, and reports each outcome through local
 * broadcasts under the action prefix. Every step writes its PlaylistStatus both to a field and to
 * SharedPreferences, so other components can query progress through the static readStatus helpers
 * without holding the service. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later EXPAND or SAVE reads, so EXPAND and SAVE only work after a LOAD
 * or setCurrentPlaylist has filled it.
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

public class Podcast39674_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * setCurrentPlaylist and getCurrentPlaylist; LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.";
	}
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	public Podcast39674_PlaylistManager() {
		super(Podcast39674_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The stored text must be a PlaylistStatus constant name, because Enum.valueOf throws for any
	 * other string; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			c.getSharedPreferences(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager"
					,
					Context.MODE_PRIVATE
			);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return s;
	}
	
	static boolean isExpanding(final ContextWrapper c) {
		return PlaylistStatus.EXPANDING == readStatus(c);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return PlaylistStatus.LOADING == s
				|| PlaylistStatus.EXPANDING == s;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return PlaylistStatus.SAVING == s
				|| PlaylistStatus.EXPANDING == s;
	}
	
	private void writeStatusPreference(String key, PlaylistStatus s) {
		SharedPreferences prefs =
			getSharedPreferences(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager"
					,
					Context.MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so a readStatus call that runs after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatusPreference("STATUS", status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An active save is left alone, so destroying the service does not mark a loader that is
		// writing a file as cancelled; any active expansion is cancelled regardless.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent =
			new Intent(
					context
					, Podcast39674_PlaylistManager.class
			);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist created
		// this way is accepted however old it is.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = i.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long maxAge = i.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60L*60L*24L);
				Playlist p;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				p = loadPlaylist(filename, maxAge);
				// The expander is also checked, so a CANCEL that arrives during a load still ends
				// in CANCELLED_LOADING instead of a loaded broadcast.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p != null) {
					if (p != null) {
						Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						loadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						loadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(loadedBroadcast);
					}
				}
				else {
					// A null result without cancellation covers NOT_FOUND, STALE, ERROR_LOADING or
					// a failed loader, and the STATUS extra tells receivers which of these
					// happened.
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
					notLoadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedBroadcast);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist src = currentPlaylist;
				Playlist dest = null;
				if (src != null) {
					String srcPlaylistId = src.id;
					// The four array IDs default to 0, so the caller has to supply all of them;
					// Resources.getStringArray throws for an ID that does not exist.
					int filesResId = i.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = i.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = i.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = i.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String destFilename = i.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set,
					// saveAfterExpanding is true and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(destFilename) &&
							i.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, src != null ? src.id : null);
					}

					else if (src != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs on this thread.
							expander = new Playlist.PlaylistExpander(src.id, src.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = src.description;
								expander.imageUrl = src.imageUrl;
								expander.author = src.author;
								expander.category = src.category;
								dest = expander.expand(files, titles,
										descriptions, trackTypes
								).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, src != null ? src.id : null);
					}

					else if (dest != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(dest);

						if (dest != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as currentPlaylist, so a
							// later SAVE without a new LOAD writes the expanded version.
							currentPlaylist = dest;
							expandedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", dest.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(dest, destFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, srcPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at the moment; a null playlist or a blank
				// filename ends in ERROR_SAVING.
				savePlaylist(
						currentPlaylist,
						i.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME")
				);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException,
	 * and records which one in the status; only a fresh playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		
		// Stored in the field before load starts, so a CANCEL that arrives during the load can set
		// its state.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(
						this,
						filename
				);
				if (loader.isCancelled()
						|| loader.hasFailed()
				) {
					// p is null
				}
				else {
					// Age is measured against the time before the load began; for example,
					// 90,000,000 ms with the default limit of 86,400,000 ms is stale, and a
					// negative age, meaning a timestamp in the future, is also treated as stale.
					long loadedOn = startTime - loader.timestamp;
					if (maxAge > 0L
							&& (loadedOn < 0L
									|| loadedOn > maxAge)
					) {
						// stale
						setStatus(PlaylistStatus.STALE);
						// Returns null without reading the playlist, and the caller then sends
						// PLAYLIST_NOT_LOADED with STATUS set to STALE.
						return p;
					}
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(final Playlist p, final String filename) {
		boolean notBlank = filename != null && !"".equals(filename);
		if (p == null || !notBlank) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field with one that wraps p, so onDestroy checks this saver; the
		// SAVING status keeps it from being cancelled there.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}

		try {
			// lets the IOException handler below compile
			if (false) {
				throw (IOException) null;
			}

			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, while filename and playlist ID are
	 * added only when they are not null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedBroadcast);
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE use without running a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
