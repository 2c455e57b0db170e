/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each result is reported through local broadcasts. The last loaded or expanded playlist is kept
 * in a static field, which EXPAND and SAVE then read. The service stores a status in private
 * shared preferences so other components can query it through the static helpers without binding.
 * CANCEL intents are caught in onStartCommand on the main thread and set flags that the worker and
 * onDestroy check.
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

public class Podcast24828_PlaylistManager extends IntentService
	{
	/**
	 * Builds a LOAD request for one file. The zero max-age extra makes loadPlaylist accept the
	 * file whatever its stored timestamp is, whereas an intent lacking the extra falls back to a
	 * one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent( Context context, String file )
		{
		Intent intent = new Intent(Podcast24828_PlaylistManager.ACTION_LOAD,null,context,Podcast24828_PlaylistManager.class);
		intent.putExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME,file);
		intent.putExtra(Podcast24828_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);		// no maximum age
		return(intent);
		}

	/**
	 * Shared by the request actions and by every broadcast action sent here, so receivers can
	 * build filters as getActionPrefix() plus "broadcast.PLAYLIST_LOADED", "broadcast.ERROR" and
	 * so on.
	 */
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.";
	
	static public String getActionPrefix()
		{
		return(Podcast24828_PlaylistManager.ACTION_PREFIX);
		}
	
	private static final String ACTION_LOAD = Podcast24828_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = Podcast24828_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = Podcast24828_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = Podcast24828_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * loader and expander are written on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the persisted status; broadcasts report this value in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this and nothing here resets it, so after a cancel every later
	 * load or expand handled by the same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives each service instance. broadcastLoaded and broadcastExpanded replace
	 * it, and the EXPAND and SAVE requests read it.
	 */
	private static Playlist currentPlaylist;		// master copy of last-loaded/expanded Playlist

	static Playlist getCurrentPlaylist()
		{
		return(Podcast24828_PlaylistManager.currentPlaylist);
		}

	static void setCurrentPlaylist( final Playlist newPlaylist )
		{
		Podcast24828_PlaylistManager.currentPlaylist = newPlaylist;
		}
		
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Reads the same private preferences file that saveStatus writes, and returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus( final ContextWrapper contextWrapper )
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(Podcast24828_PlaylistManager.PREFS_NAME,Context.MODE_PRIVATE);
		if ( settings != null )
			if ( settings.contains(Podcast24828_PlaylistManager.PREF_STATUS) )
				status = PlaylistStatus.valueOf(settings.getString(Podcast24828_PlaylistManager.PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
		return(status);
		}

	/**
	 * commit() writes synchronously, so the new status is stored before any following broadcast,
	 * and a receiver that calls readStatus sees it.
	 */
	private void saveStatus( final String key, final PlaylistStatus status )
		{
		final SharedPreferences settings = this.getSharedPreferences(Podcast24828_PlaylistManager.PREFS_NAME,Context.MODE_PRIVATE);
		if ( settings != null )
			{
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if ( settingsEditor != null )
				{
				settingsEditor.putString(key,status.name());
				settingsEditor.commit();
				}
			}
		}

	private void setStatus( PlaylistStatus status )
		{
		this.status = status;		// keep an instance copy as well as the prefs copy
		this.saveStatus(Podcast24828_PlaylistManager.PREF_STATUS,status);
		}
	
	static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper )
		{
		boolean loadingOrExpanding = false;
		final PlaylistStatus status = Podcast24828_PlaylistManager.readStatus(contextWrapper);
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
			loadingOrExpanding = true;
		return(loadingOrExpanding);
		}

	/**
	 * EXPANDING counts here as well as SAVING, because an expand can end with savePlaylist on the
	 * same worker thread.
	 */
	static boolean isSavingOrExpanding( final ContextWrapper contextWrapper )
		{
		boolean savingOrExpanding = false;
		final PlaylistStatus status = Podcast24828_PlaylistManager.readStatus(contextWrapper);
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
			savingOrExpanding = true;
		return(savingOrExpanding);
		}

	static boolean isExpanding( final ContextWrapper contextWrapper )
		{
		boolean expanding = false;
		final PlaylistStatus status = Podcast24828_PlaylistManager.readStatus(contextWrapper);
		if ( status == PlaylistStatus.EXPANDING )
			expanding = true;
		return(expanding);
		}

	public Podcast24828_PlaylistManager()
		{
		super("Podcast24828_PlaylistManager");
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the queue, so a CANCEL can reach a
	 * load or expand that onHandleIntent is still running. The CANCEL intent is still passed to
	 * super, queued, and later reaches the empty branch below.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
		{
		if ( intent != null )
			{
			final String intentAction = intent.getAction();
			if ( Podcast24828_PlaylistManager.ACTION_CANCEL.equals(intentAction) )
				{
				this.cancelled = true;

				if ( this.loader != null )
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				if ( this.expander != null )
					this.expander.cancel();
					
				this.stopSelf();
				}
			}

		return(super.onStartCommand(intent,flags,startId));
		}
	
	@Override
	protected void onHandleIntent( final Intent intent )
		{
		if ( intent != null )
			{
			final String action = intent.getAction();
			if ( Podcast24828_PlaylistManager.ACTION_LOAD.equals(action) )
				{
				// Stored before the file is read, so isLoadingOrExpanding returns true for the
				// whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// sends 0, which means no limit.
				final long maxAgeMillisecs = intent.getLongExtra(Podcast24828_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);		// one day
				Playlist newPlaylist = null;
				if ( filename != null && !"".equals(filename) )
					{
					newPlaylist = this.loadPlaylist(filename,maxAgeMillisecs);
					
					// The load counts only if no cancel was seen by the flag, the loader or the
					// expander. broadcastLoaded then sends LOADED, or NOT_LOADED for a null result
					// carrying the NOT_FOUND, STALE or ERROR_LOADING status set by loadPlaylist.
					if ( !this.cancelled && ( this.loader == null || !this.loader.isCancelled() ) && ( this.expander == null || !this.expander.isCancelled() ) )
						{
						this.broadcastLoaded(filename,newPlaylist);
						}
					else
						{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename,null);
						}
					}
				else
					{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,null);
					}
				}
			else if ( Podcast24828_PlaylistManager.ACTION_EXPAND.equals(action) )
				{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist newExpandedPlaylist = null;
				// Expansion builds on the playlist left by an earlier load or expand; with none,
				// the request ends as ERROR_EXPANDING with no id in the broadcast.
				Playlist basePlaylist = Podcast24828_PlaylistManager.getCurrentPlaylist();
				
				if ( basePlaylist != null )
					{
					final String oldPlaylistId = basePlaylist.id;	// keep a copy of the old pid, in case we break
					
					final int filesResId = intent.getIntExtra(Podcast24828_PlaylistManager.EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(Podcast24828_PlaylistManager.EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(Podcast24828_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(Podcast24828_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
					final String fileName = intent.getStringExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name also passes this test, since it is not equal to "". In that case
					// the extra still decides whether to save, and savePlaylist then rejects the
					// null name with ERROR_SAVING.
					if ( !"".equals(fileName) )
						saveAfterExpanding = intent.getBooleanExtra(Podcast24828_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,false);

					if ( this.cancelled )
						{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,basePlaylist.id);
						newExpandedPlaylist = null;
						}
					else if ( basePlaylist != null )
						{
						final Resources resources = this.getResources();
						
						if ( resources != null )
							{
							// The expander starts from the base playlist's id and title, takes its
							// description, category and author, and builds the new playlist from
							// the four string arrays read from resources.
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id,basePlaylist.title);
							
							if ( this.expander != null )
								{
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.description = basePlaylist.description;
								this.expander.category = basePlaylist.category;
								this.expander.author = basePlaylist.author;
								newExpandedPlaylist = this.expander.expand(fileNames,titles,descriptions,trackTypes).build();
								}
							}
						}

					// Cancellation is checked before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build() returned a playlist.
					if ( this.expander != null && this.expander.isCancelled() )
						{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,oldPlaylistId);
						}
					else if ( newExpandedPlaylist != null )
						{
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the playlist first. broadcastExpanded then makes it
						// the current one, and the optional save runs last. The status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and the EXPANDED
						// broadcast comes before SAVED.
						AudioService.onPlaylistExpanded(newExpandedPlaylist);
						
						this.broadcastExpanded(newExpandedPlaylist);

						if ( saveAfterExpanding )
							this.savePlaylist(newExpandedPlaylist,fileName);
						}
					else
						{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null,oldPlaylistId);
						}
					}
				else
					{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,null);
					}
				}
			else if ( Podcast24828_PlaylistManager.ACTION_SAVE.equals(action) )
				{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is; with none loaded, savePlaylist ends in
				// ERROR_SAVING.
				this.savePlaylist(Podcast24828_PlaylistManager.getCurrentPlaylist(),intent.getStringExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME));
				}
			else if ( Podcast24828_PlaylistManager.ACTION_CANCEL.equals(action) )
				{
				// should have already been handled in onStartCommand()
				}
			}
		}
	
	/**
	 * Wraps the playlist in a new loader that replaces this.loader, and writes it to fileName. A
	 * null playlist, a null or empty name, or an IOException all lead to ERROR_SAVING and an error
	 * broadcast carrying the file name. While status is SAVING, onDestroy leaves this loader
	 * alone.
	 */
	private void savePlaylist( final Playlist playlist, final String fileName )
		{
		boolean saved = false;
		if ( playlist != null && fileName != null && !"".equals(fileName) )
			{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if ( this.loader != null )
				{
				try
					{
					this.loader.save(this,fileName);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(fileName);
					saved = true;
					}
				catch ( IOException e )
					{
					e.printStackTrace();
					}
				}
			}

		if ( !saved ) 
			{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName,null);
			}
		}
	
	/**
	 * Returns the playlist only when the load finished and the file is young enough, setting
	 * FRESH. Otherwise it returns null with NOT_FOUND, STALE or ERROR_LOADING. A cancelled or
	 * failed loader also gives null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMilliSecs )
		{
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if ( this.loader != null )
			{
			try
				{
				// The time is taken before reading, so time spent loading does not add to the
				// file's age.
				final long tryingMillis = System.currentTimeMillis();
				this.loader.load(this,filename);
		
				// if not cancelled or stopped
				if ( !this.loader.isCancelled() && !this.loader.hasFailed() )
					{
					final long storedMillis = this.loader.timestamp;
					final long ageMillis = tryingMillis - storedMillis;
					// For example, with the one-day limit of 86,400,000 ms and a stored timestamp
					// 90,000,000 ms before tryingMillis, the age is over the limit and the result
					// is STALE. A timestamp later than tryingMillis gives a negative age, which is
					// also STALE. A limit of 0 or less skips the check.
					if ( maxAgeMilliSecs <= 0 || ( ageMillis >= 0 && ageMillis <= maxAgeMilliSecs ) )
						{
						newPlaylist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
				
						AudioService.onPlaylistLoaded(newPlaylist);
						}
					else
						{
						// file is too old
						this.setStatus(PlaylistStatus.STALE);
						}
					}
				}
			catch ( FileNotFoundException e )
				{
				this.setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch ( IOException e )
				{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return(newPlaylist);
		}

	/**
	 * For a non-null playlist, currentPlaylist is replaced before the broadcast goes out, so
	 * receivers can fetch it through getCurrentPlaylist; only the file name and playlist id travel
	 * in the intent.
	 */
	private void broadcastLoaded( final String filename, final Playlist loadedPlayList )
		{
		if ( loadedPlayList != null )
			{
			final Intent intent = new Intent();
			intent.setAction(Podcast24828_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast24828_PlaylistManager.setCurrentPlaylist(loadedPlayList);
			intent.putExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME,filename);
			intent.putExtra(Podcast24828_PlaylistManager.EXTRA_PLAYLIST_ID,loadedPlayList.id);
			this.broadcastManager.sendBroadcast(intent);
			}
		else
			{
			final Intent intent = new Intent();
			intent.setAction(Podcast24828_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Podcast24828_PlaylistManager.EXTRA_STATUS,this.status.name());
			intent.putExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME,filename);
			this.broadcastManager.sendBroadcast(intent);
			}
		}
	
	/**
	 * Does nothing for null; otherwise it makes the expanded playlist current before announcing
	 * its id.
	 */
	private void broadcastExpanded( final Playlist expandedPlaylist )
		{
		if ( expandedPlaylist != null )
			{
			final Intent intent = new Intent();
			intent.setAction(Podcast24828_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast24828_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(Podcast24828_PlaylistManager.EXTRA_PLAYLIST_ID,expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(intent);
			}
		}
	
	private void broadcastSaved( final String fileName )
		{
		final Intent intent = new Intent();
		intent.setAction(Podcast24828_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME,fileName);
		this.broadcastManager.sendBroadcast(intent);
		}

	/**
	 * The status name is always sent. The file name and playlist id are added only when non-null,
	 * so receivers must handle either extra being missing.
	 */
	private void broadcastError( final String fileName, final String playlistId )
		{
		final Intent intent = new Intent();
		intent.setAction(Podcast24828_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast24828_PlaylistManager.EXTRA_STATUS,this.status.name());
		if ( fileName != null )
			intent.putExtra(Podcast24828_PlaylistManager.EXTRA_FILENAME,fileName);
		if ( playlistId != null )
			intent.putExtra(Podcast24828_PlaylistManager.EXTRA_PLAYLIST_ID,playlistId);
		this.broadcastManager.sendBroadcast(intent);
		}

	@Override
    public void onDestroy()
		{
		// A loader that is writing is not marked cancelled while status is SAVING, so a save in
		// progress is not cut short; any other running or pending load or expansion is cancelled.
		if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) )
			{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )	
			{
			this.expander.cancel();
			}				
		super.onDestroy();
		}

	}
