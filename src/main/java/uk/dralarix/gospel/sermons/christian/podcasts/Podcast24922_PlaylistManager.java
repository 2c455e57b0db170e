/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The playlist being worked on sits in a
 * static field shared with other code. Loading and expanding replace it when they broadcast
 * success, and saving writes out whatever it holds. Progress is kept both in a volatile field and
 * in private shared preferences, so static helpers can query it from any context. A CANCEL intent
 * is acted on in onStartCommand, before queueing, so it can stop the running loader or expander
 * instead of waiting behind them.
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

public class Podcast24922_PlaylistManager extends IntentService
{
	static private final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager";
	static private final String STATUS_PREF_KEY = "STATUS";
	static private final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922.PlaylistManager.";

	/**
	 * Shared by every instance and by callers. It is replaced only by setCurrentPlaylist, which
	 * the loaded and expanded broadcasts call before sending.
	 */
	static private Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static public String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Mirrors the last value written to preferences. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so the stored file is accepted
	 * however old it is. An intent without this extra would default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Podcast24922_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
	 * while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset here, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Creates a Podcast24922_PlaylistManager.
	 */
	public Podcast24922_PlaylistManager()
	{
		super("Podcast24922_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads and passes the age check; the status then tells why
	 * (STALE, NOT_FOUND or ERROR_LOADING). The clock is read before loading, so time spent loading
	 * does not count toward the file's age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAgeMillis = currentTimeMillis - loader.timestamp;
					// With maxAgeMillis of one day (86,400,000 ms), a file stamped 90,000,000 ms
					// before the clock read is STALE. A timestamp later than the clock read gives
					// a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works even when no instance is running. It returns UNKNOWN
	 * if nothing was ever written. The stored string must match a constant's name, or valueOf
	 * throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void writeStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts read the field, so the status must be set before broadcastError or
	 * broadcastPlaylistNotLoaded is called.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		writeStatusPref(STATUS_PREF_KEY, status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field for writing, so a loader left active during SAVING
		// is the one saving. Cancelling it would abort the write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel loading unless we're saving
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent. Intents from createLoadIntent
				// always carry 0.
				final long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander check sees the expander left over from any earlier EXPAND
					// intent handled by this instance.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null playlist without cancellation means stale, missing or unreadable,
						// and the status in the broadcast says which.
						if (playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
						else
							broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist is current, so a successful load or a
				// setCurrentPlaylist call must come first.
				Playlist source = getCurrentPlaylist();
				if (source != null)
				{
					final String playlistId = source.id;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					String filename;
					Playlist playlist = null;
					// The intent must carry all four array resource ids. Each array is read by
					// position, so the four arrays line up entry by entry.
					final int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources res;
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if ((res = getResources()) != null)
					{
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null)
						{
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							expander.description = source.description;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							// The built playlist keeps the source's id, title, description, author
							// and image URL, and replaces the tracks with those from the resource
							// arrays.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the broadcast then makes the expanded
						// playlist current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
							broadcastPlaylistExpanded(playlist);
						if (savePlaylist == true)
						{
							// The status moves from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				// Saves the current static playlist, which may be a loaded or an expanded one.
				setStatus(PlaylistStatus.SAVING);
				Playlist source = getCurrentPlaylist();
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				savePlaylist(source, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// a load or expand already in progress. The intent is still passed to super and later
			// handled as a no-op.
			if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))
			{
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader held in the field, so onDestroy can see it is busy. A
	 * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so receivers that call getCurrentPlaylist get the playlist this
		// broadcast names.
		setCurrentPlaylist(playlist);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Makes the expanded playlist current, so a following SAVE or EXPAND works on it.
		setCurrentPlaylist(playlist);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when known. The status extra carries the cause, such
	 * as CANCELLED_LOADING or ERROR_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
