/*
 * Handles load, expand, save and cancel requests for playlists on the IntentService worker thread
 * and reports each outcome as a local broadcast named with a shared action prefix. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the isX helpers. Loading and expanding store their
 * result in the static currentPlaylist, which later SAVE and EXPAND requests read. Cancellation
 * arrives through onStartCommand on the main thread, which flags the loader and expander and stops
 * the service.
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

public class Podcast24925_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts copy it into their
	 * STATUS extra, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared by every handled intent and by
	 * callers of the accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent; nothing here resets it, so later LOAD and EXPAND requests handled by
	 * this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast24925_PlaylistManager()
	{
		super("Podcast24925_PlaylistManager");
	}

	/**
	 * The max age extra is DAY_IN_MILLIS * 0, which is 0, and loadPlaylist treats 0 as accepting a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
		    Podcast24925_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    DateUtils.DAY_IN_MILLIS * 0);
		return intent;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
	 * build names the same way to match.
	 */
	public static String getActionPrefix()
	{
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save also stores a loader in the same field, so the SAVING check keeps a destroy
		// during a save from marking that loader cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is young
	 * enough; otherwise it returns null, leaving status at LOADING if the loader was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, a timestamp two hours before now gives age 7,200,000 ms, under
					// a one-day limit of 86,400,000, so the playlist is FRESH; a future timestamp
					// gives a negative age and STALE.
					long age = now - loader.timestamp;
					// A max age of zero or less accepts a playlist of any age.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads what writeStatus last stored, so the result survives a service restart; it is UNKNOWN
	 * when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
		    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			foundStatus = PlaylistStatus.valueOf(name);
		}
		return foundStatus;
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
		    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously; setStatus is only reached from onHandleIntent, so
				// this blocks the worker thread.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist cPlaylist)
	{
		currentPlaylist = cPlaylist;
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; success returns early after SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { return; }
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Status becomes LOADING first, so isLoadingOrExpanding reports true for the whole
			// load.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// A missing max age extra defaults to one day.
				final long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				    DateUtils.DAY_IN_MILLIS * 1);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander is checked too, so an expansion cancelled earlier on this
					// instance also marks this load as cancelled.
					if (cancelled ||
					    (loader != null && loader.isCancelled()) ||
					    (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intentPLL = new Intent();
								intentPLL.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								intentPLL.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers can fetch the playlist through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								intentPLL.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
								intentPLL.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intentPLL);
							}
						}
						else
						{
							// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed.
							intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist; when it is null the outer else reports
				// ERROR_EXPANDING with a null playlist id.
				final Playlist originalPlaylist = currentPlaylist;
				String templatePlaylistId = null;
				if (originalPlaylist != null)
				{
					templatePlaylistId = originalPlaylist.id;
					Playlist newPlaylist = null;
					// Resource ids of the four string arrays handed to the expander; each defaults
					// to 0 when absent.
					final int filesId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeId =
					    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String targetFileName =
					    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// Needs a true SAVE_AFTER_EXPANDING flag and a filename other than the empty
					// string; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
					    !"".equals(targetFileName) &&
					        intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL received before this point skips the expansion entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (originalPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander is given the original id and title and, below, its
							// author, image and description, so the expanded playlist keeps the
							// original's identity.
							expander =
							    new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null)
							{
								final String[] sounds = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descrId);
								final String[] trackTypes = res.getStringArray(trackTypeId);
								expander.author = originalPlaylist.author;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.description = originalPlaylist.description;
								newPlaylist =
								    expander.expand(sounds, titles, descriptions, trackTypes)
								        .build();
							}
						}
					}

					// A CANCEL arriving during expand marks the expander, so even a built playlist
					// is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the new playlist; currentPlaylist still refers to the one being
						// replaced until the swap below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent intentPLE = new Intent();
							intentPLE.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentPLE.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService has the new playlist and before the
							// broadcast goes out.
							currentPlaylist = newPlaylist;
							intentPLE.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(intentPLE);
						}
						// Runs on this same worker thread, so the save's status and broadcast
						// follow the EXPANDED broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, targetFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles
				// a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
				    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * load or expansion already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels a load or expansion that is still
				// pending or running.
				stopSelf();
			}
		}
		// CANCEL is still passed on, so it is queued and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
