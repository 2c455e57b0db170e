/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast, and every status change is also written to shared preferences, so other components
 * can query progress through readStatus without binding to the service. The current playlist lives
 * in a static field that LOAD and EXPAND replace and that SAVE and getCurrentPlaylist read. CANCEL
 * is caught in onStartCommand on the calling thread, so it can mark the running loader or expander
 * before the queue reaches it.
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

public class Podcast24835_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";

	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

	private final static String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

	/**
	 * Default maximum age, used only when a LOAD intent carries no max-age extra.
	 */
	private final static long ONE_DAY_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it;
	 * it mirrors the last value stored under PREFS_STATUS by this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, and read from the main thread by onStartCommand and
	 * onDestroy so they can cancel the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so any LOAD or EXPAND still queued in this instance
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist survives this service stopping once its queue is empty, and stays
	 * readable through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Podcast24835_PlaylistManager() {
		super("Podcast24835_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so a playlist of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename)
	{
		Intent i = new Intent(ACTION_LOAD);
		i.setClass(context, Podcast24835_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here so every broadcast helper has it before onHandleIntent first runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastSaved(final String saveFilename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, saveFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The extra carries the current status name so receivers can tell which kind of failure
	 * happened; a null filename or id is simply left out of the intent.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null!=playlistFilename) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (null!=playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
	 * setStatus returns.
	 */
	private void storeStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (null!=p)
		{
			final SharedPreferences.Editor e = p.edit();
			if (null!=e)
			{
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREFS_STATUS, status);
	}

	/**
	 * Only setStatus writes this key, always with a constant's name; when the key was never
	 * written the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (null!=p && p.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(p.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the stored status rather than a live instance, so callers need no handle
	 * on the service.
	 */
	static boolean isExpanding(final ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSavingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * A loader is left alone while SAVING so an in-progress save is not abandoned, whereas a
	 * pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status!=PlaylistStatus.SAVING
		&&	null!=loader && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null!=expander && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null!=intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoadingOrExpanding reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_AGE_MILLISECS);
				if (null==playlistFilename || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Cancellation seen after loading overrides the result, so even a successful load
				// is dropped and reported as CANCELLED_LOADING.
				if (cancelled
				||	(null!=loader && loader.isCancelled())
				||	(null!=expander && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (null!=playlist)
				{
					if (null!=playlist) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The new playlist becomes current before the broadcast, so a receiver
						// calling getCurrentPlaylist sees it.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				}
				// Reached when loadPlaylist returns null without cancellation; the status extra
				// separates STALE, NOT_FOUND and ERROR_LOADING, for example STALE for a file older
				// than the max age.
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(loadedIntent);
				return;
			}
			
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs an earlier successful load, because its source is the static
				// current playlist.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (null==sourcePlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				Playlist playlist = null;
				// A missing extra leaves 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces this to false whatever the flag says.
				final boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
												? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
												: false;
				
				// A cancel that arrived before expansion began is reported under the source
				// playlist's id.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
				}
				else if (null!=sourcePlaylist)
				{
					final Resources r = getResources();
					if (null!=r)
					{
						// The expander starts from the source's id and title and copies its
						// description, image URL and author; expand then takes the four resource
						// arrays.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if( null!=expander )
						{
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion wins over any playlist it produced.
				if (null!=expander && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (null!=playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before loadedPlaylist is replaced
					// by it.
					AudioService.onPlaylistExpanded(playlist);
					if (null!=playlist) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// Saving runs inside this same intent, so the status moves from EXPANDED to
					// SAVING and ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or an empty filename, savePlaylist ends with
				// ERROR_SAVING and an error broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work that
		// is already running instead of waiting behind it.
		if (null!=intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null!=loader)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null!=expander)
			{
				expander.cancel();
			}
			stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or reported as failed,
	 * and sets the matching status in each case except the last two, where it stays LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null!=loader )
		{
			PlaylistStatus loadStatus;
			try
			{
				// Time is taken before loading so the read itself does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (final FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadStatus);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader to write it; success sets SAVED and broadcasts the
	 * filename, while a null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist savePlaylist, final String savePlaylistFilename) {
		if (null!=savePlaylist
		&&	null!=savePlaylistFilename && !"".equals(savePlaylistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees this loader, and because the status
			// is SAVING it does not cancel it there.
			loader = new Playlist.PlaylistLoader(savePlaylist);
			if (null==loader)
			{
				return;
			}
			try
			{
				loader.save(this, savePlaylistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(savePlaylistFilename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFilename, null);
	}

}
