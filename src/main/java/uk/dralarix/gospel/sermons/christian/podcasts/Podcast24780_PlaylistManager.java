/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it as
 * STALE when it is older than a maximum age, and stores the result in the static currentPlaylist.
 * An expand rebuilds currentPlaylist from four string-array resources and can then save it. Each
 * step's status is kept in a volatile field and also written to shared preferences, so the static
 * helpers can query it from any ContextWrapper. A cancel intent is acted on in onStartCommand on
 * the main thread, because the worker queue would not reach it until the running job ended.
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

public class Podcast24780_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance of this service. It is written after a successful
	 * load or expand, and read by expand, save and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them. Error and
	 * not-loaded broadcasts carry EXTRA_STATUS with the status name at the time of sending.
	 */
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.ERROR";
	private static final String PRODUCT_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780";
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager";
	/**
	 * createLoadIntent builds intents with this action. The LOAD, EXPAND, SAVE and CANCEL actions
	 * are matched in onHandleIntent, and CANCEL also in onStartCommand.
	 */
	private static final String LOAD_PLAYLIST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	/**
	 * Key under the PREFS_NAME preferences that holds the PlaylistStatus name written by
	 * setStatus.
	 */
	private static final String STATUS_PREF = "STATUS";
	private static final String SAVE_PLAYLIST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.action.CANCEL";
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so it stays true for the rest
	 * of this service instance. A new instance starts with false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast24780_PlaylistManager()
	{
		// The name passed to IntentService is used for its worker thread.
		super("Podcast24780_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the staleness check. An intent without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Podcast24780_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Yields PRODUCT_PREFIX + ".PlaylistManager.", which is the common start of every broadcast
	 * and action string above, so a receiver can match them by prefix.
	 */
	public static String getActionPrefix()
	{
		return PRODUCT_PREFIX + ".PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored and no status is written.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(LOAD_PLAYLIST_ACTION.equals(action))
			{
				// LOADING is written to preferences before the filename is checked, so
				// isLoadingOrExpanding reports true at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends the request with ERROR_LOADING. The error
				// broadcast then carries the filename extra only when the filename is not null.
				if( (filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Blocks until the load finishes. loadPlaylist returns a playlist only in the
				// FRESH case; otherwise it returns null, with the status left as STALE, NOT_FOUND,
				// ERROR_LOADING or still LOADING.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the blocking load, because a cancel handled on the main thread can
				// set the flag or the loader state while the load is running. An expander left
				// from an earlier expand is checked too.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent playlistLoadedBroadcastIntent = new Intent();
						playlistLoadedBroadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets this playlist.
						Podcast24780_PlaylistManager.setCurrentPlaylist(playlist);
						playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
					}
					return;
				}
				// Reached when no playlist came back and nothing was cancelled. EXTRA_STATUS tells
				// receivers why. For example, a file saved two days ago and loaded with the
				// one-day default yields STALE.
				Intent playlistNotLoadedBroadcastIntent = new Intent();
				playlistNotLoadedBroadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
				playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
				return;
			}
			if(EXPAND_PLAYLIST_ACTION.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local, so the whole expand works on one playlist
				// even if currentPlaylist is replaced meanwhile.
				final Playlist internalPlaylist = currentPlaylist;
				if(internalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				final String id = internalPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id, so the matching
				// getStringArray call throws Resources.NotFoundException.
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off save-after-expanding. A null filename still lets the
				// flag through, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// There is no return here, so control falls through to the checks below. With
				// playlist still null, these can send a second error broadcast.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, internalPlaylist.id);
				}
				else if(internalPlaylist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(internalPlaylist.id, internalPlaylist.title);
						if(playlistExpander != null)
						{
							String[] trackTypes = res.getStringArray(trackTypesResId);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							playlistExpander.author = internalPlaylist.author;
							playlistExpander.imageUrl = internalPlaylist.imageUrl;
							playlistExpander.description = internalPlaylist.description;
							playlistExpander.category = internalPlaylist.category;
							// The arguments go to expand in the order files, titles, descriptions,
							// trackTypes, which differs from the order the arrays are read above.
							// Keep this order when changing the call.
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// onStartCommand or onDestroy can cancel the expander on the main thread while
				// expand is running.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if(playlist != null)
				{
					// EXPANDED is recorded and AudioService is told before currentPlaylist is
					// replaced and the broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null)
					{
						Intent playlistExpandedBroadcastIntent = new Intent();
						playlistExpandedBroadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast24780_PlaylistManager.setCurrentPlaylist(playlist);
						playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
					}
					// Runs on the same worker thread after the broadcast, so the status moves on
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			}
			if(SAVE_PLAYLIST_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment. A null value ends in
				// ERROR_SAVING inside savePlaylist.
				final Playlist internalPlaylist = currentPlaylist;
				savePlaylist(internalPlaylist, filename);
				return;
			}
			// The cancel intent still goes through the queue after onStartCommand has acted on it,
			// so nothing is left to do here.
			if(CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand
				return;
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so this cancel takes effect while
			// onHandleIntent is still busy with a long load or expand.
			if(CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The superclass queues the intent, including a cancel intent, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone, so destroying the service does not interrupt the
		// write. Otherwise a pending or running loader or expander is cancelled.
		if(status != PlaylistStatus.SAVING)
			if(playlistLoader != null)
				if(playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null)
			if(playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// A new loader is made for each load and kept in the field, so onStartCommand and
		// onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before the load starts, so time spent loading is not counted
				// in the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// For example, with a timestamp 10,000 ms before now and a max age of 5,000,
					// the age is 10,000 and the result is STALE. A negative age, meaning a
					// timestamp after now, is also STALE. A max age of 0 or less skips the check.
					long playlistAgeMillisecs = (now - playlistLoader.timestamp);
					if(maxAgeMillisecs > 0L)
					{
						if((playlistAgeMillisecs < 0L) || (playlistAgeMillisecs > maxAgeMillisecs))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last status written by any instance, or UNKNOWN when none is stored. A stored
	 * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(STATUS_PREF))
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field and the preference are updated together, so broadcasts, which read the field,
		// and static queries, which read preferences, agree.
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}

	private void putStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on the worker thread.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Shared by the SAVE path and by save-after-expanding. Invalid input is reported with
		// ERROR_SAVING without touching the loader.
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader while the status is SAVING means onDestroy leaves this one running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null)
			return;
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Success returns here. Any IOException falls through to ERROR_SAVING and an error
			// broadcast.
			return;
		}
		catch(final IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read preferences, so they work whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field when the broadcast is sent, so callers set the status
		// first. The filename and id extras are added only when they are not null.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}

	private void broadcastSaved(String filename)
	{
		Intent playlistSavedBroadcastIntent = new Intent();
		playlistSavedBroadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
	}
}
