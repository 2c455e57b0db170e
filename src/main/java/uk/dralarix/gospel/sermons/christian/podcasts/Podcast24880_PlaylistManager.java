/*
 * An IntentService that loads, expands, saves and cancels a playlist on its worker thread, driven
 * by four action intents. Each step records its status in the volatile field and in a private
 * SharedPreferences entry under "STATUS", so static helpers such as isLoading can query progress
 * from any ContextWrapper. Results go out as local broadcasts carrying the filename, playlist id
 * or status name. A loaded or expanded playlist is kept in a static field; EXPAND and SAVE work on
 * that field, so a successful LOAD or a setCurrentPlaylist call must come first. Cancellation
 * arrives through onStartCommand on the main thread and sets flags that the worker checks.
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

/**
 * IntentService handles one intent at a time on a single background thread, so LOAD, EXPAND and
 * SAVE never overlap within one instance.
 */
public class Podcast24880_PlaylistManager extends IntentService
{
	// Action ids

	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.";
	private static final String ACTION_PACKAGE_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.";

	/**
	 * Private preferences file; the shown code reads and writes only its "STATUS" key.
	 */
	private static final String PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = ACTION_PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance; it is written by a successful LOAD, a
	 * successful EXPAND and setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;		// Last read in playlist

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;						// Current playlist status

	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL in onStartCommand and kept for the life of this instance, so any later
	 * LOAD or EXPAND in the same instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/** Create a new PlaylistManager */

	public Podcast24880_PlaylistManager()
	{
		// The name is given to the worker thread.
		super("Podcast24880_PlaylistManager");
	}

	/** Create an Intent for the standard load action
	 * @param context
	 * @param filename
	 * @return wrapped Intent
	 */

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Podcast24880_PlaylistManager.ACTION_LOAD, null, context, Podcast24880_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a cached file of any age; the one-day default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/** getActionPrefix
	 * @return the action prefix
	 */

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/** Load the local playlist
	 * @param filename
	 * @param maxAgeMillisecs - the maximum age of a cached file that can be accepted
	 * @return Playlist - null if it could not be loaded or is stale
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		try
		{
			playlistStorage = new Playlist.PlaylistLoader();

			if (playlistStorage != null)
			{
				// The time is taken before the read, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();

				playlistStorage.load(this, filename);

				// A cancelled or failed load sets no status here and returns null; the caller
				// checks cancellation afterwards.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
				{
					long fileAge = now - playlistStorage.timestamp;

					// Example: with a max age of 86,400,000 (one day) and a file stamped two hours
					// earlier, fileAge is 7,200,000 and the file is accepted; a timestamp later
					// than now gives a negative age and is STALE unless the max age is 0 or less.
					if ((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs)))
					{
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist before the caller sends its
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else  // If maxAgeMillisecs is positive and the file is too old, then return a null playlist, and set status to STALE
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay before the IOException one because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// The result is null when the file is stale, missing, unreadable, cancelled or failed.
		return(playlist);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Podcast24880_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		String name;

		if ((settings != null) && settings.contains(name = "STATUS"))
		{
			// valueOf throws if the stored string is not an enum constant name; the only writer,
			// setStatus, stores name().
			status = PlaylistStatus.valueOf(settings.getString(name, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/** Send notification that playlist has been saved. **/

	private void sendPlaylistSaved(String njamPlaylistFilename)
	{
		// Postcondition: Broadcast has been sent

		Intent intent = new Intent();

		// The filename is the only extra, so receivers can tell which file was written.
		intent.setAction(Podcast24880_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, njamPlaylistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Send notification of error **/

	private void sendError(String njamPlaylistFilename, String playlistId)
	{
		// Postcondition: Broadcast has been sent

		Intent intent = new Intent();

		intent.setAction(Podcast24880_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so each caller runs setStatus before sendError.
		intent.putExtra(EXTRA_STATUS, status.name());

		// The filename and id extras are added only when non-null, so receivers must handle either
		// one being absent.
		if (njamPlaylistFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, njamPlaylistFilename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(Podcast24880_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String njamPlaylistFilename)
	{
		// Starts as failed and is cleared only once save returns without an exception.
		boolean failed = true;

		if (playlist != null)
		{
			// A null playlist or a null or empty filename skips the save and falls through to the
			// error path.
			if ((njamPlaylistFilename != null) && !"".equals(njamPlaylistFilename))
			{
				setStatus(PlaylistStatus.SAVING);
				playlistStorage = new Playlist.PlaylistLoader(playlist);

				if (playlistStorage != null)
				{
					try
					{
						playlistStorage.save(this, njamPlaylistFilename);
						failed = false;
						setStatus(PlaylistStatus.SAVED);
						sendPlaylistSaved(njamPlaylistFilename);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if (failed)
		{
			// Every failure path, whether a null playlist, a bad name or an IOException, ends here
			// with ERROR_SAVING and an error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(njamPlaylistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Keeps the in-memory field and the persisted preference in step.
		putStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving below, so both helpers return true during
		// an expansion.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is marked cancelled by
		// setting its state directly.
		if ((status != PlaylistStatus.SAVING) &&  // Not being saved
			(playlistStorage != null))
		{
			if (playlistStorage.isRunning() || playlistStorage.isPending())
			{
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Cancel the running load or save
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				String njamPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day when the extra is missing.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// one day

				if ((njamPlaylistFilename != null) && !"".equals(njamPlaylistFilename))
				{
					playlist = loadPlaylist(njamPlaylistFilename, maxAgeMillisecs);

					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back; a cancelled expander left from an earlier
					// EXPAND in this instance also counts.
					if (cancelled ||
						((playlistStorage != null) && playlistStorage.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(njamPlaylistFilename, null);
					}
					else if (playlist != null)
					{
						Intent loadedBroadcast;

						if (playlist != null)
						{
							loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							loadedPlaylist = playlist;
							loadedBroadcast.putExtra(EXTRA_FILENAME, njamPlaylistFilename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedBroadcast);
						}
					}
					else
					{
						Intent notLoadedBroadcast = new Intent();

						notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or it
						// stays LOADING when the loader failed without throwing.
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILENAME, njamPlaylistFilename);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				}
				else
				{
					// A null or empty filename is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(njamPlaylistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get arguments

				Playlist playlist = null;
				// This local shadows the static field of the same name.
				Playlist loadedPlaylist = getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id of 0, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// An empty filename turns off saving after expansion; a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					String njamPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

					// Work

					boolean saveAfterExpanding = !"".equals(njamPlaylistFilename) ?
											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
											false;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, loadedPlaylist.id);
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can cancel it mid-expansion.
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								Playlist sourcePlaylist = loadedPlaylist;

								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;

								// The four arrays are passed to expand, and build then produces
								// the new playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence over any playlist it produced.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, as in the load path.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent expandedBroadcast = new Intent();

							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static current playlist, and
							// later SAVE intents then write it.
							Podcast24880_PlaylistManager.loadedPlaylist = playlist;
							expandedBroadcast.putExtra(Podcast24880_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}

						if (saveAfterExpanding)  // Save the playlist!
						{
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so the final persisted status is the save's rather
							// than EXPANDED.
							savePlaylist(playlist, njamPlaylistFilename);
						}

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else
				{
					// Expansion needs a playlist already in the static field.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever is in the static field; savePlaylist sets SAVING again when
				// its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing; onStartCommand has set the cancelled flag which has relevant effects
			}
		}
	}

	/** {@inheritDoc} */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// This runs on the main thread as soon as the intent arrives, so a cancel takes effect
			// while an earlier intent is still being handled on the worker thread.
			if (Podcast24880_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistStorage != null)
				{
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Cancel the running load or save
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues the intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
