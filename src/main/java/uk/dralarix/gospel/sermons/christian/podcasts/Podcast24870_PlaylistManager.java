/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * check progress through the static readStatus helpers. Results go out as local broadcasts. A
 * loaded or expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE
 * requests read. CANCEL is caught in onStartCommand on the main thread and flags the active loader
 * or expander.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24870_PlaylistManager extends IntentService {
	
	/**
	 * Last status this instance set, which onDestroy reads and every broadcast that carries a
	 * STATUS extra copies; volatile because onDestroy runs on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the most recent load or save, so a cancel or onDestroy reaches only that
	 * one.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Holds the expander created by the latest EXPAND request, so CANCEL and onDestroy can stop
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so later LOAD and EXPAND requests
	 * handled by the same instance see it.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast24870_PlaylistManager() {
		super("Podcast24870_PlaylistManager");
	}

	/**
	 * Puts a maximum age of 0, which makes loadPlaylist skip the staleness check and accept a
	 * saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870"
			+ ".PlaylistManager.action.LOAD", null, context,
			Podcast24870_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * With its trailing dot removed, this prefix also names the preferences file that holds the
	 * status.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870" + ".PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error broadcast from this service goes through this local manager, so
		// they stay inside the app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saving loader, so it is left alone; only a load
		// still pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 // CANCEL is acted on here because onStartCommand runs at once on the main thread, whereas
		 // onHandleIntent would only reach it after the current request finishes.
		 if ((intent != null) && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.CANCEL"
			 .equals(intent.getAction())) {
			 cancelled = true;
			 if (loader != null) {
				 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 }
			 if (expander != null) {
				 expander.cancel();
			 }
			 this.stopSelf();
		 }
		 // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		 // it.
		 return super.onStartCommand(intent, flags, startId);
	 }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
					.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day; createLoadIntent passes 0 to turn
				// the check off.
				final long maxAgeMilliSeconds = intent
					.getLongExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created, and the error
				// broadcast then carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
				// Cancellation is checked only after loading returns, so a cancelled load reports
				// CANCELLED_LOADING even if loadPlaylist had set some other status.
				if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String) null);
					return;
				}
				// A null result here means not found, an I/O error, a stale file or a failed
				// loader; the STATUS extra carries whichever status loadPlaylist left.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
						.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
						.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent
						.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
						.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver that calls getCurrentPlaylist
					// already sees the new playlist.
					currentPlaylist = playlist;
					broadcastIntent
						.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent
						.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND starts from the playlist stored by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; with none stored it fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;
				// Each of the four ids must name a string-array resource, because getStringArray
				// throws for an id that does not exist.
				final int filesResId = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
					.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename))
					&& intent.getBooleanExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
				Playlist newPlaylist = null;
				// After this broadcast the checks below still run, and they pick the final status.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The new expander takes the source id and title, then copies its
						// description, category, author and image before building from the four
						// arrays.
						expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res
								.getStringArray(descriptionsResId);
							final String[] trackTypes = res
								.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							newPlaylist = expander
								.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives while expand runs takes priority over any playlist it
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, sourcePlaylistId);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
							.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the source playlist, so later EXPAND and SAVE requests act on
						// the expanded one.
						currentPlaylist = newPlaylist;
						broadcastIntent
							.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs on this same thread after the broadcast, so receivers get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, sourcePlaylistId);
					return;

				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a null
				// or empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
					.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the load is not cancelled or failed and the file is fresh
	 * enough; otherwise it returns null and the status shows the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time spent reading the file is not
				// counted in the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				// Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old is
				// STALE; a negative age (a future timestamp) is stale too, and a limit of 0 skips
				// both tests.
				final long ageInMilliSeconds = now - loader.timestamp;
				if (maxAgeMilliSeconds > 0L
					&& (ageInMilliSeconds < 0L || ageInMilliSeconds > maxAgeMilliSeconds)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// AudioService is told here, before onHandleIntent stores the playlist as current
				// and broadcasts it.
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes through a new PlaylistLoader that wraps the playlist; a null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean fail = true;
		if ((playlistToSave != null) && (filename != null && !("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the loader field, which is why onDestroy checks for SAVING
			// before it cancels.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					fail = false;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (fail) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null; the STATUS extra holds the status set
	 * just before this call, which tells receivers what failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Each change is written to preferences right away, so other components can see it through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix()
			.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on this thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1),
			Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it outlives each service instance; setCurrentPlaylist lets other code supply the
	 * playlist that EXPAND and SAVE use.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
