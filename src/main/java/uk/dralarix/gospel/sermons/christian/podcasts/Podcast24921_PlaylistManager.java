/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a playlist file, EXPAND
 * builds a fuller playlist from four string-array resources and the current playlist's metadata,
 * and SAVE writes the current playlist to a file. A CANCEL intent is caught in onStartCommand on
 * the main thread, so it can stop a job that is already running. Each step's status is kept in a
 * field and also committed to private SharedPreferences, so the static readers can query it from
 * any ContextWrapper. The playlist being worked on lives in a static field shared with the audio
 * service and other callers. Results go out as local broadcasts.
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

public class Podcast24921_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible there. Once set, it stays true for the life of this
	 * instance.
	 */
	private volatile boolean                   cancelled;
	private LocalBroadcastManager              broadcastManager;
	/**
	 * Holds the last value passed to setStatus. ERROR and PLAYLIST_NOT_LOADED broadcasts send its
	 * name as the reason.
	 */
	private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced at the start of each load and save, so onStartCommand and onDestroy always reach
	 * the loader that is in flight.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives service instances. EXPAND and SAVE need it to be set first, either by
	 * a successful LOAD or by setCurrentPlaylist. LOAD and EXPAND replace it when they succeed.
	 */
	private static Playlist                    lastPlaylist;

	/**
	 * Sets the maximum age to 0, which makes loadPlaylist skip its freshness check, so a file of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast24921_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Podcast24921_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",            filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",   (long)0);
		return intent;
	}

	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.";
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is stale, missing or
	 * unreadable. Only the stale, not-found and IO-error cases set their own status; the others
	 * leave the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// check it wasn't cancelled
				if ( ! loader.isCancelled() && ! loader.hasFailed()) {
					long fileAgeMillis = currentTimeMillis - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp one hour old,
					// fileAgeMillis is 3,600,000 and the file counts as FRESH. A timestamp in the
					// future gives a negative age, which counts as STALE unless maxAgeMillis is 0
					// or less.
					if (maxAgeMillis <= 0 || ( fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis )) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist here, before onHandleIntent sends
						// its PLAYLIST_LOADED broadcast.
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

	/**
	 * Reads the committed value rather than a service field, so it works without a running
	 * instance. It returns UNKNOWN when nothing has been stored yet. The stored text always comes
	 * from status.name(), so valueOf finds a matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Podcast24921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Podcast24921_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or no playlist, ends with ERROR_SAVING and an ERROR broadcast
	 * before any file work starts.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// A fresh loader wraps the playlist for writing. Because status is SAVING at this point,
		// onDestroy leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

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

	/**
	 * Every status change goes through here, which keeps the field and the stored preference the
	 * same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", this.status);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * All three checks read the stored status, so callers outside the service see the worker's
	 * latest committed step.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Podcast24921_PlaylistManager() {
		super("Podcast24921_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. Any other loader that is pending or running is
		// marked cancelled, and a live expander is cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Podcast24921_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String  filename       = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, one day.
				// Intents from createLoadIntent carry 0 instead.
				long    maxAgeMillis   = intent.getLongExtra  ("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// This is checked after the load returns. A CANCEL that arrived while the file was
				// being read ends here as CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Podcast24921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					lastPlaylist = playlist;
					broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",    filename);
					broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Podcast24921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra explains the failure, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS",   status.name());
					broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((Podcast24921_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources  res         = null;
				Playlist  playlist    = null;
				Playlist  oldPlaylist = null;
				String    playlistId  = null;
				String    filename    = null;
				boolean   saveAfterExpanding = false;
				int       filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;

				// Expanding starts from the current playlist. Without one, the job ends at once
				// with ERROR_EXPANDING.
				oldPlaylist = lastPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
					return;
				}
				filesResourceId			 = intent.getIntExtra	("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",			0);
				titlesResourceId		 = intent.getIntExtra	("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",		0);
				descriptionsResourceId	 = intent.getIntExtra	("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	0);
				trackTypesResourceId	 = intent.getIntExtra	("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",	0);
				filename				 = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// A non-empty filename together with the SAVE_AFTER_EXPANDING flag enables the
				// save. A null filename also passes this test, and savePlaylist then rejects it
				// with ERROR_SAVING.
				saveAfterExpanding		 = ! "".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				} else if (oldPlaylist != null) {
					res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							// Each resource id defaults to 0 when its extra is missing. The four
							// arrays are handed to the expander together.
							String[] files			 = res.getStringArray(filesResourceId);
							String[] titles	         = res.getStringArray(titlesResourceId);
							String[] descriptions	 = res.getStringArray(descriptionsResourceId);
							String[] trackTypes	 = res.getStringArray(trackTypesResourceId);

							// The expander is built only from the id and title, so the remaining
							// metadata is copied over by hand.
							expander.description = oldPlaylist.description;
							expander.imageUrl     = oldPlaylist.imageUrl;
							expander.author      = oldPlaylist.author;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A CANCEL during expand() cancels the expander, so the partly built result is
				// dropped here.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told before the broadcast, and lastPlaylist is replaced
					// just before the broadcast too.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Podcast24921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// The save reports through its own SAVED or ERROR broadcast, after
						// PLAYLIST_EXPANDED has already been sent.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((Podcast24921_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist lastPlaylist holds right now; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
			} else if ((Podcast24921_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as an intent is delivered, not in queue order. That
		// is why CANCEL can reach a loader or expander that the worker thread is still using.
		if (intent != null) {
			final String action = intent.getAction();
			if ((Podcast24921_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels again anything that is still pending
				// or running.
				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included; in onHandleIntent, CANCEL matches
		// no work.
		return super.onStartCommand(intent, flags, startId);
	}
}
