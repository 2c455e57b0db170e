/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each one with a local broadcast that carries the filename, the playlist id or the
 * status. Each step records a PlaylistStatus both in a field and in private SharedPreferences.
 * That lets the static isExpanding-style queries read progress from any Context without a
 * reference to the service. The playlist last loaded or expanded sits in a static field that SAVE
 * and EXPAND act on, so a LOAD or a setCurrentPlaylist call must come before either. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander
 * instead of waiting in the queue.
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

public class Podcast39689_PlaylistManager extends IntentService {

	/**
	 * The worker thread writes this, and onStartCommand and onDestroy on the main thread read it,
	 * hence volatile, like the loader, the expander and the cancel flag.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once it is set, a later LOAD ends as
	 * CANCELLED_LOADING and a later EXPAND skips the expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance between intents; EXPAND and SAVE read it, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist sharedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast39689_PlaylistManager() {
		super("Podcast39689_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.LOAD", null, context, Podcast39689_PlaylistManager.class);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is; intents without this extra get one day instead.
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	public static String getActionPrefix()
	{
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.";
	}
	
	/**
	 * Returns the loaded playlist only when the loader was neither cancelled nor failed and the
	 * file is fresh enough; otherwise it returns null and leaves the reason in status. The loader
	 * is stored in the field before loading, so a CANCEL arriving on the main thread can mark it
	 * cancelled mid-load.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMilliSecs)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return p;
		}
		try
		{
			// Taken before the load, so the time the load itself takes does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, file);
			if (!loader.isCancelled())
			{
				if (!loader.hasFailed())
				{
					// A non-positive maximum age disables the staleness check
					long ageInMilliSecs = now - loader.timestamp;
					// For example, now 10,000 and a timestamp of 4,000 give an age of 6,000: the
					// file is accepted with a max of 86,400,000 (one day) and stale with a max of
					// 5,000; a timestamp later than now gives a negative age, which is stale
					// whenever a positive max is set.
					if (maxAgeMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMilliSecs))
					{
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// be reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Reads the status the worker last persisted; returns UNKNOWN when no status has been stored
	 * yet, as before the first request.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The STATUS extra is taken from the current status field, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, which runs on the worker thread here because every setStatus
	 * caller is reached from onHandleIntent.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(key, value.name());
				e.commit();
			}
		}
	}

	/**
	 * Lets other components hand the service a playlist to EXPAND or SAVE without going through
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		sharedPlaylist = p;
	}

	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING; otherwise it wraps
	 * the playlist in a new loader, writes it, and broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy read by the
	 * static queries stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Any cancellation, whether from the flag, the loader or an expander left from an
				// earlier request, turns the result into CANCELLED_LOADING even when a playlist
				// was read.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new one.
						sharedPlaylist = playlist;
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader reported failure.
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion, so error broadcasts name the playlist that was asked
				// to expand.
				String playlistId = playlist.id;
				// All four resource ids must be supplied; a missing one stays 0, which is not a
				// valid resource id, so getStringArray throws Resources.NotFoundException for it.
				int fileNamesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
				int trackTitlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackDescriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist newPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else
				{
					if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Only the id and title go through the constructor; the description,
							// image URL and author are copied from the current playlist below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] newFileNames = res.getStringArray(fileNamesResId);
								String[] newTrackTitles = res.getStringArray(trackTitlesResId);
								String[] newTrackDescriptions = res.getStringArray(trackDescriptionsResId);
								String[] newTrackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								newPlaylist = expander.expand(newFileNames, newTrackTitles, newTrackDescriptions, newTrackTypes).build();
							}
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the shared playlist is swapped and the broadcast
					// is sent.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						Intent i = new Intent();
						i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = newPlaylist;
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					if (save)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.SAVE".equals(action))
			{
				// Writes whatever playlist is currently shared, so it relies on an earlier LOAD,
				// EXPAND or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so cancelling takes effect
			// while onHandleIntent is still busy with earlier work; super still queues the CANCEL
			// intent, and onHandleIntent then ignores it.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf without a start id ends the service; onDestroy then also cancels a
				// pending or running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
