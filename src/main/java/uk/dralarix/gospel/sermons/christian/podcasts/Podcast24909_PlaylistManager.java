/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. The working playlist lives in a static field that other
 * components read through getCurrentPlaylist and replace through setCurrentPlaylist. Every step
 * records its PlaylistStatus in a volatile field and in private shared preferences, so the static
 * queries can read progress from any context without reaching the service. A cancel request is
 * handled at once in onStartCommand, where it flags the current loader or expander, while load,
 * expand and save go through the queue to onHandleIntent. Expanding reads sharedPlaylist, so a
 * playlist must be loaded or set before an expand request is sent.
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

/**
 * This is a PlaylistManager IntentService.  It handles "action.LOAD", "action.SAVE" and "action.EXPAND"
 * intents; an "action.CANCEL" intent cancels the work in progress.
 * 
 * "action.LOAD" should be followed by a "PlaylistManager.PLAYLIST_LOADED" broadcast containing the playlist id,
 * a "PlaylistManager.PLAYLIST_NOT_LOADED" broadcast containing the PlaylistStatus, or a
 * "PlaylistManager.ERROR" on error.
 * 
 * "action.EXPAND" should be followed by a "PLAYLIST_EXPANDED" broadcast containing the playlist id, or a
 * "PlaylistManager.ERROR" on error.
 * 
 * "action.SAVE" should be followed by a "PLAYLIST_SAVED" broadcast or a "PlaylistManager.ERROR" on error.
 * 
 */
public class Podcast24909_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with the string returned by getActionPrefix, while
	 * the extra keys below use a different prefix.
	 */
	private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or below turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value stored under "STATUS" in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; onHandleIntent checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest loader, which savePlaylist replaces with a save loader, so cancel and
	 * onDestroy act on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance; the loaded and expanded broadcasts
	 * replace it before they are sent.
	 */
	private static Playlist sharedPlaylist;
	
	
	public Podcast24909_PlaylistManager()
	{
		super("Podcast24909_PlaylistManager");
	}
	
	
	public static String getActionPrefix()
	{
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.";
	}
	
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return(status);
	}
	
	
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Podcast24909_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
		// without this extra falls back to one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(loadIntent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return(sharedPlaylist);
	}
	
	
	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call even after this
	 * service has been destroyed.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return(status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{	
		boolean retVal = false;
		PlaylistStatus status = readStatus(ctx);
		
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			retVal = true;
		}
		
		return(retVal);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		boolean retVal = false;
		PlaylistStatus status = readStatus(ctx);
		
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			retVal = true;
		}
		
		return(retVal);
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel is handled here on the calling thread because onHandleIntent takes queued intents
		// in order, so a queued cancel would only arrive after the work it should stop. The intent
		// still goes to super and is queued, but it matches no branch in onHandleIntent.
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
				{
					// The running load checks this state through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}

				// Stopping leads to onDestroy, which also cancels any pending or running loader or
				// expander.
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onDestroy()
	{
		// Unfinished loader work is cancelled unless a save is in progress
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String	action = intent.getAction(),
				filename;
			long	maxAgeMilliSecs;
			
			if(ACTION_LOAD.equals(action))
			{
				Playlist playlist;
				// Set before the extras are read so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; createLoadIntent
				// always passes 0 instead.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Cancellation is checked before the result, so a cancel is reported as an error
				// even when a playlist came back; the expander check also catches an expansion
				// cancelled earlier in this service instance.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					// Receivers get the status left by loadPlaylist: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reports failure without
					// throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The rest of the expansion uses this reference even if setCurrentPlaylist
				// replaces the static meanwhile.
				Playlist source = sharedPlaylist;

				if(source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = source.id;
				// A missing extra reads as 0, which is not a valid resource id for getStringArray,
				// so callers must supply all four arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpand = false;
				
				// An empty filename always skips saving; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename))
				{
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist dest;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					dest = null;
				}
				else
				{
					if (source != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Stored in the field so a cancel request or onDestroy can reach it
							// while expand runs; the source's description, author, image and
							// category are copied onto it first.
							expander = new Playlist.PlaylistExpander(source.id, source.title);

							if (expander != null)
							{
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = source.description;
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;
								expander.category = source.category;

								dest = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
							else
								dest = null;
						}
						else
							dest = null;
					}
					else
						dest = null;
				}

				// As in the load branch, a cancel outranks any result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(dest != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and broadcastPlaylistExpanded
					// puts dest into sharedPlaylist, so a later save action writes the expanded
					// playlist.
					AudioService.onPlaylistExpanded(dest);
					broadcastPlaylistExpanded(dest);

					if(saveAfterExpand)
					{
						// Runs in this same worker call, so the status goes from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING before the next queued intent
						// starts.
						savePlaylist(dest, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds now, which comes from the latest load,
				// expansion or setCurrentPlaylist.
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}
	
	
	/**
	 * Loads a playlist.
	 * @param maxAgeMilliSecs must be greater than zero if the playlist should be deemed stale if it is older
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
				
		if(loader != null)
		{
			try
			{
				// Taken before loading, so the time the load itself takes is not counted in the
				// age.
				long	now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
					// is fresh under the one-day default; a timestamp of 1,100,000 gives -100,000,
					// which is stale unless the max age is 0 or below.
					long	ageMilliSecs = now - loader.timestamp;
					if(maxAgeMilliSecs <= 0		// Ignore modification time
					|| (ageMilliSecs >= 0		// Time must not be in the future
					&& ageMilliSecs <= maxAgeMilliSecs))	// Playlist must not be too old
					{
						// Only a fresh playlist is returned and passed to AudioService; a stale
						// one leaves the result null.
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
			catch(FileNotFoundException e)
			{
				// A missing file returns null with NOT_FOUND, so onHandleIntent reports it through
				// PLAYLIST_NOT_LOADED rather than ERROR.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails without touching the loader field.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance's broadcasts and onDestroy, and the preferences serve the
		// static status queries.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			
			if(ed != null)
			{
				ed.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows is sent.
				ed.commit();
			}
		}
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending so receivers read the new playlist through
			// getCurrentPlaylist.
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent broadcastIntent = new Intent();
	
			broadcastIntent.setAction(PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the current status name, which lets receivers tell a cancel, missing
		// input and a failure apart; the filename and id are added only when they are not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
