/*
 * Runs playlist load, expand and save requests one at a time on the IntentService background
 * thread, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static is* helpers can report progress from any ContextWrapper without
 * a service instance. LOAD reads a file and, if it is fresh enough, makes it the static current
 * playlist. EXPAND builds a new playlist from string-array resources on top of the current one and
 * may then save it, and SAVE writes the current one, so both need a current playlist set first.
 * CANCEL is handled in onStartCommand on the main thread, which marks the loader and expander
 * cancelled while onHandleIntent checks those marks once its work returns.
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

public class Podcast24937_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's background thread.
	 */
	public Podcast24937_PlaylistManager() {
		super("Podcast24937_PlaylistManager");
	}

	/**
	 * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
	 * hence volatile; its name goes into the STATUS extra of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
	 * CANCELLED from the main thread while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Holds the expander of the latest EXPAND so a CANCEL or onDestroy can call cancel() on it
	 * mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a service instance; EXPAND and SAVE read it, and LOAD and EXPAND
	 * replace it on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when there is no STATUS entry; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	/**
	 * commit() writes synchronously, so once setStatus returns, readStatus already sees the new
	 * name.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status before broadcasting because sendErrorBroadcast copies the field into
	 * its STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Each is* helper reads the persisted status rather than the field, so it works whether or not
	 * the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus ps = readStatus(contextWrapper);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus ps = readStatus(contextWrapper);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus ps = readStatus(contextWrapper);
		return (ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING without writing anything.
	 * Otherwise success ends SAVED with a PLAYLIST_SAVED broadcast, and an IOException ends
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(fileName, null);
			}
		}
	}

	/**
	 * FILENAME and PLAYLIST_ID are left out when null; STATUS is always present.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING so that a save running through the loader is not flagged as
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Defaults to 24*3600*1000 = 86,400,000 ms when the sender gives no maximum age.
				final long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000L);//24 hours
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// The cancellation check comes first, so a playlist that loaded fully is still
					// dropped, and reported as CANCELLED_LOADING, if a cancel arrived meanwhile.
					if (cancelled || (loader!= null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING when the loader failed
						// without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				String fileName;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackNamesMapResId;
				String playlistId;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when absent; getStringArray(0) then throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackNamesMapResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// Only an empty name turns saving off; with a null name and the flag true,
					// savePlaylist runs and ends in ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null){
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expandedPlaylist = expander.expand(
										res.getStringArray(filesResId),
										res.getStringArray(titlesResId),
										res.getStringArray(descriptionsResId),
										res.getStringArray(trackNamesMapResId)
									).build();
							}
						}
					}
					// Checked after expand() returns, so a cancel during expansion wins even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which
						// currentPlaylist becomes below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE works only on the static current playlist; if none is set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void sendSavedBroadcast(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load() runs, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed loader returns null and leaves the status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000, a file stamped 3,600,000 ms ago is FRESH and
					// one stamped 90,000,000 ms ago is STALE. A timestamp ahead of now gives a
					// negative age and is STALE, unless maxAgeMillis is 0 or less, which accepts
					// any age.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		// The max age of 0 accepts a saved playlist of any age.
		Intent i = new Intent((getActionPrefix() + "action.LOAD"), null, context, Podcast24937_PlaylistManager.class);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.";
	}

}
